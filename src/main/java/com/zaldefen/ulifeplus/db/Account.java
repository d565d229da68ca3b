/*
 * Plain holder with public fields and no checks; every field starts out null.
 */
package com.zaldefen.ulifeplus.db;

/** The user name and passwords a login, register or password change is made with. */
public class Account {
    public String user;
    public String password;
    public String passwordNew;
}
