package ru.brivatec.utils;

/**
 * User profile kept in TApplication.usrInfo and stored with Gson under the "usrInfo" preference.
 * Text fields are never null, so callers may read their length directly.
 */
public class TUinfo {

    public String uid = "";
    public String phone = "";
    public String name = "";
    public String email = "";
    public String balance = "";
    public String bonuses = "";

    public boolean mode_drv = false;
    public boolean mode_ldr = false;
    public boolean mode_ul = false;

    public Urfdata urfdata = new Urfdata();
    public Drvdata drvdata = new Drvdata();

    /** Legal-entity details of a client. */
    public static class Urfdata {
        public String orgname = "";
        public String inn = "";
        public String bik = "";
        public String kpp = "";
        public String racc = "";
        public String uaddr = "";
    }

    /** Driver details. */
    public static class Drvdata {
        public String rate = "";
        public String tax = "";
        public String car_photo = "";
        public String d_photo = "";
        public String pass_photo = "";
        public String adv_status = "";
        public String advcard_status = "";
        public String d_atype = "";
        public String vip = "";
        public String vip_dt = "";
    }

    /** Forgets the signed-in user: every field goes back to its default. */
    public void clearAuth() {
        uid = "";
        phone = "";
        name = "";
        email = "";
        balance = "";
        bonuses = "";
        mode_drv = false;
        mode_ldr = false;
        mode_ul = false;
        urfdata = new Urfdata();
        drvdata = new Drvdata();
    }
}
