/*
 * Declares the accessors for a social account's nickname, user id, sex and name that token objects
 * carry.
 */
package com.lib.social;

public interface ITokenBean {
    public String getNick();

    public void setNick(String nick);

    public String getUId();

    public void setUId(String uid);

    public int getSex();

    public void setSex(int sex);

    public String getName();

    public void setName(String name);
}
