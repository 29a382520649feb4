package com.fenlera.bean;

import java.io.Serializable;

/**
 * A home tab, filled by Gson from content.list of appnavigation.
 */
public class NavigationBean implements Serializable
{

   private static final long serialVersionUID = 1L;

   /**
    * "1"为第一页
    */
   private String tabId;

   /**
    * 标题
    */
   private String name;

   /**
    * 0列表，1网格，2网页
    */
   private String type;

   /**
    * type为2时的网页
    */
   private String link;

   public String getTabId()
   {
      return tabId;
   }

   public String getName()
   {
      return name;
   }

   public String getType()
   {
      return type;
   }

   public String getLink()
   {
      return link;
   }

}
