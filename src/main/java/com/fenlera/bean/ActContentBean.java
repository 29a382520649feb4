/*
 * Serializable container that pairs a list of activity groups, each an ActListBean, with a
 * separate topic list, plus a system time and a tmrupdatetime string. The getters return the
 * stored lists themselves, so callers share them.
 */
package com.fenlera.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ActContentBean implements Serializable
{
   private static final long serialVersionUID = 4118416318066302897L;
   
   private String systime;
   
   private String tmrupdatetime;
   
   private ArrayList<ActListBean> activity;
   
   /**
    * Topic items are held here directly, while activity items sit one level deeper inside each
    * ActListBean.
    */
   private ArrayList<ActListItemBean> topic;
   
   public String getSystime()
   {
      return systime;
   }
   public void setSystime(String systime)
   {
      this.systime = systime;
   }
   
   public String getTmrupdatetime()
   {
      return tmrupdatetime;
   }
   public void setTmrupdatetime(String tmrupdatetime)
   {
      this.tmrupdatetime = tmrupdatetime;
   }
   public ArrayList<ActListBean> getActivity()
   {
      return activity;
   }
   public void setActivity(ArrayList<ActListBean> activity)
   {
      this.activity = activity;
   }
   public ArrayList<ActListItemBean> getTopic()
   {
      return topic;
   }
   public void setTopic(ArrayList<ActListItemBean> topic)
   {
      this.topic = topic;
   }
   
   
   
}
