package stubserver;

/** For tests alone: a card payment that the payment provider made, credited to the user's balance and listed in the finances. */
public final class Paid {
    public static void credit(StubServer server, String uid, long sum) {
        synchronized (server.st) {
            State.User u = server.st.users.get(uid);
            u.balance += sum;
            State.fin(u, "Пополнение баланса", "Оплата картой", "img/fin_pay.png", sum);
        }
    }
}
