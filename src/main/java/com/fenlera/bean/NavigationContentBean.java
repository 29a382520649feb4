/*
 * Serializable navigation payload that holds a list of NavigationBean entries, a StaticBannerBean
 * and a system time string.
 */
package com.fenlera.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class NavigationContentBean implements Serializable
{

   private static final long serialVersionUID = 4950953485351825832L;
   
   private String systime;
   
   private ArrayList<NavigationBean> list;
   
   private StaticBannerBean staticAct;
   
   public String getSystime()
   {
      return systime;
   }

   public void setSystime(String systime)
   {
      this.systime = systime;
   }

   public StaticBannerBean getStaticAct()
   {
      return staticAct;
   }

   public void setStaticAct(StaticBannerBean staticAct)
   {
      this.staticAct = staticAct;
   }

   public ArrayList<NavigationBean> getList()
   {
      return list;
   }

   public void setList(ArrayList<NavigationBean> list)
   {
      this.list = list;
   }
   
   public int getNavigationSize()
   {
      // Returns 0 instead of throwing when the list was never set: a null list gives 0 and a
      // three-entry list gives 3.
      return list == null ? 0 : list.size();
   }

}
