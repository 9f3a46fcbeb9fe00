package ru.brivatec;

/**
 * Plain holder of session fields with package access and no logic. Until assigned, the strings are
 * null and the ints are 0.
 */
public class TSess_data {

	String		period_id;					//Идентификатор периода
	String		year_id;					//Идентификатор учебного года
	String		schoolyear_final;			//Конечная дата учебного года
	String		schoolyear_start;			//Начальная дата учебного года
	String		USERS_NAME;					//ФИО
	String		USERS_PSW;					//Пароль
	String		inst_id;					//Идентификатор учебного заведения
	String		inst_name;					//Название учебного заведения
	String		inst_director;				//ФИО директора
	int			periods_mode;				//Режим периода
	int			rid;						//Идентификатор группы
	String		sess_id;			//Идентификатор сессии
	String		sess_type;					//Тип сессии
	String		uid;						//Идентификатор пользователя
	String		uii;						//Идентификатор человека
	int			uit;						//Тип пользователя
	String		ul;							//Логин пользователя
	String		ucdate;						//Время создания сессии
	String		person_id;					//Идентификатор персоны
	String		SESS_TIME;					//Время сессии

}
