/*
 * Read-only channel entry whose fields are set only by Gson from the JSON. Getters return null for
 * absent string keys, and 0 for an absent sortno or status.
 */
package com.fenlera.bean;

import java.io.Serializable;

/**
 * A channel of the side menu, filled by Gson from content.list of fenleraChannel.
 */
public class ChannelBean implements Serializable
{

   private static final long serialVersionUID = 1L;

   private String id;

   private String name;

   /**
    * 图标地址
    */
   private String icon;

   private int sortno;

   private int status;

   private String createdate;

   private String type;

   private String url;

   public String getId()
   {
      return id;
   }

   public String getName()
   {
      return name;
   }

   public String getIcon()
   {
      return icon;
   }

   /**
    * Returned as received; any ordering by it is left to callers.
    */
   public int getSortno()
   {
      return sortno;
   }

   public int getStatus()
   {
      return status;
   }

   public String getCreatedate()
   {
      return createdate;
   }

   public String getType()
   {
      return type;
   }

   public String getUrl()
   {
      return url;
   }

}
