/*
 * Serializable holder for one channel's page of activity items, with channel id, name, system time
 * and a next-page flag kept as a string. Every field stays null until set.
 */
package com.fenlera.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ActChannelBean implements Serializable
{
   /**
    * A fixed value keeps serialized instances readable across compatible field changes.
    */
   private static final long serialVersionUID = -8157787733144842684L;
   
   private String Isnextpage;
   private String channel;
   private String chid;
   private String systime;
   public String getChid()
   {
      return chid;
   }
   public void setChid(String chid)
   {
      this.chid = chid;
   }
   public String getChannel()
   {
      return channel;
   }
   public void setChannel(String channel)
   {
      this.channel = channel;
   }
   public String getSystime()
   {
      return systime;
   }
   public void setSystime(String systime)
   {
      this.systime = systime;
   }
   public String getIsnextpage()
   {
      return Isnextpage;
   }
   public void setIsnextpage(String isnextpage)
   {
      Isnextpage = isnextpage;
   }
   /**
    * The getter returns the stored list itself, not a copy, so changes made by callers reach this
    * bean.
    */
   private ArrayList<ActListItemBean> list;
   public ArrayList<ActListItemBean> getList()
   {
      return list;
   }
   public void setList(ArrayList<ActListItemBean> list)
   {
      this.list = list;
   }
   
}
