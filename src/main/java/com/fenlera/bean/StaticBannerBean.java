package com.fenlera.bean;

import java.io.Serializable;

/**
 * The static banner page, filled by Gson from content.staticAct of appnavigation.
 */
public class StaticBannerBean implements Serializable
{

   private static final long serialVersionUID = 1L;

   private String url;

   /**
    * "0"不显示
    */
   private String isDisplay;

   /**
    * 结束时间(毫秒)
    */
   private String endTime;

   public String getUrl()
   {
      return url;
   }

   public String getIsDisplay()
   {
      return isDisplay;
   }

   public String getEndTime()
   {
      return endTime;
   }

}
