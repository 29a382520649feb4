/*
 * Serializable description of one activity group: banner picture, description, update time, an
 * eveningshow string, and the ActListItemBean entries it contains. No field is parsed or checked,
 * so each value keeps exactly the form the setter received.
 */
package com.fenlera.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ActListBean implements Serializable
{

   private static final long serialVersionUID = 2053848616558543448L;

   private String bannerpic;
   
   private String desc;
   
   private String updatetime;
   
   private String eveningshow;
   
   /**
    * Null until setList is called, and returned without copying.
    */
   private ArrayList<ActListItemBean> list;
   
   public String getEveningshow()
   {
      return eveningshow;
   }

   public void setEveningshow(String eveningshow)
   {
      this.eveningshow = eveningshow;
   }

   public String getBannerpic()
   {
      return bannerpic;
   }

   public void setBannerpic(String bannerpic)
   {
      this.bannerpic = bannerpic;
   }

   public String getDesc()
   {
      return desc;
   }

   public void setDesc(String desc)
   {
      this.desc = desc;
   }

   public String getUpdatetime()
   {
      return updatetime;
   }

   public void setUpdatetime(String updatetime)
   {
      this.updatetime = updatetime;
   }

   public ArrayList<ActListItemBean> getList()
   {
      return list;
   }

   public void setList(ArrayList<ActListItemBean> list)
   {
      this.list = list;
   }
   
   
   
   
}
