/*
 * Serializable plain data holder for one account record: login identity, display name, password,
 * phone, a second email, and several time and state numbers, each with a getter and setter. The
 * class declares no serialVersionUID, so the JVM derives one from the class shape, and adding or
 * removing fields changes which stored instances can be read back.
 */
package com.zaldefen.ulifeplus.bean;

import java.io.Serializable;

public class User implements Serializable {

    /**
     * Has no accessor in this class and is not set by either constructor.
     */
    private String _id;
    private String user;//主源email
    private String name;//邮箱用户名
    private String um_password;//密碼
    private String phone_number;//手机号
    private String um_email;//辅源email
    /**
     * The _ts and state fields are int while the two _time fields are long.
     */
    private int resetpwd_ts;
    private long register_time;
    private int push_state;
    private long login_time;
    private int ctrl_ts;

    /**
     * Sets every field except _id, taking the arguments in field declaration order.
     */
    public User(String user, String name, String um_password, String phone_number, String um_email, int resetpwd_ts, long register_time, int push_state, long login_time, int ctrl_ts) {
        this.user = user;
        this.name = name;
        this.um_password = um_password;
        this.phone_number = phone_number;
        this.um_email = um_email;
        this.resetpwd_ts = resetpwd_ts;
        this.register_time = register_time;
        this.push_state = push_state;
        this.login_time = login_time;
        this.ctrl_ts = ctrl_ts;
    }

    /**
     * Leaves every field at its default value: null for strings, zero for numbers.
     */
    public User() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUm_password() {
        return um_password;
    }

    public void setUm_password(String um_password) {
        this.um_password = um_password;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getUm_email() {
        return um_email;
    }

    public void setUm_email(String um_email) {
        this.um_email = um_email;
    }

    public int getResetpwd_ts() {
        return resetpwd_ts;
    }

    public void setResetpwd_ts(int resetpwd_ts) {
        this.resetpwd_ts = resetpwd_ts;
    }

    public long getRegister_time() {
        return register_time;
    }

    public void setRegister_time(long register_time) {
        this.register_time = register_time;
    }

    public int getPush_state() {
        return push_state;
    }

    public void setPush_state(int push_state) {
        this.push_state = push_state;
    }

    public long getLogin_time() {
        return login_time;
    }

    public void setLogin_time(long login_time) {
        this.login_time = login_time;
    }

    public int getCtrl_ts() {
        return ctrl_ts;
    }

    public void setCtrl_ts(int ctrl_ts) {
        this.ctrl_ts = ctrl_ts;
    }
}
