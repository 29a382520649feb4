/*
 * Holds one activity entry of the home lists. Server values arrive as strings, including the
 * millisecond times and the iscollect and type codes. The isGroup, isTopic and isClick flags are
 * noted as local, and setGroup, setTopic and setClick let the app turn an entry into a group
 * header or a topic carousel row. A topic row can carry its own list of entries in topic. setTopic
 * is overloaded: one form sets the boolean flag and the other sets the list.
 */
package com.fenlera.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One activity of the home lists, filled by Gson: the JSON keys are the field names.
 */
public class ActListItemBean implements Serializable
{

   /**
    * Kept fixed so that serialized copies stay readable across compatible field changes.
    */
   private static final long serialVersionUID = 1L;

   /**
    * 活动编号
    */
   private String activityid;

   /**
    * 活动名称
    */
   private String activityname;

   /**
    * 品牌名称
    */
   private String brandcnname;

   /**
    * 品牌图标
    */
   private String brandpic;

   /**
    * 活动图片，可含{w}、{h}
    */
   private String pic;

   /**
    * 折扣信息
    */
   private String salesinfo;

   private String t0;

   private String t1;

   private String t2;

   /**
    * 开始时间(毫秒)
    */
   private String starttime;

   /**
    * 结束时间(毫秒)
    */
   private String endtime;

   /**
    * 是否已收藏："0"未收藏
    */
   private String iscollect;

   /**
    * 0商品列表，1网页，2频道，3其他应用
    */
   private String type;

   /**
    * type为1时的网页
    */
   private String url;

   /**
    * type为2时的频道编号
    */
   private String channelid;

   /**
    * 以下为本地字段，不在返回数据中
    */
   private boolean isGroup = false, isTopic = false, isClick = false;

   /**
    * Drawable resource id for a group header entry; 0 until setGroupImgId is called.
    */
   private int groupImgId;

   /**
    * Header text for a group entry; null until set.
    */
   private String groupTxt;

   /**
    * 顶部轮播的活动
    */
   private ArrayList<ActListItemBean> topic;

   public String getActivityid()
   {
      return activityid;
   }

   public void setActivityid(String activityid)
   {
      this.activityid = activityid;
   }

   public String getActivityname()
   {
      return activityname;
   }

   public void setActivityname(String activityname)
   {
      this.activityname = activityname;
   }

   public String getBrandcnname()
   {
      return brandcnname;
   }

   public String getBrandpic()
   {
      return brandpic;
   }

   public String getPic()
   {
      return pic;
   }

   public String getSalesinfo()
   {
      return salesinfo;
   }

   public String getT0()
   {
      return t0;
   }

   public String getT1()
   {
      return t1;
   }

   public String getT2()
   {
      return t2;
   }

   /**
    * Returns the millisecond start time as the raw string, so callers parse it themselves and must
    * handle null when the key was absent.
    */
   public String getStarttime()
   {
      return starttime;
   }

   public void setStarttime(String starttime)
   {
      this.starttime = starttime;
   }

   public String getEndtime()
   {
      return endtime;
   }

   /**
    * Only "0" is documented, and it means not collected. The value is null if the JSON had no
    * iscollect key.
    */
   public String getIscollect()
   {
      return iscollect;
   }

   public void setIscollect(String iscollect)
   {
      this.iscollect = iscollect;
   }

   /**
    * Decides how the entry opens; url is only meaningful for "1" and channelid only for "2".
    */
   public String getType()
   {
      return type;
   }

   public String getUrl()
   {
      return url;
   }

   public String getChannelid()
   {
      return channelid;
   }

   public boolean isGroup()
   {
      return isGroup;
   }

   public void setGroup(boolean isGroup)
   {
      this.isGroup = isGroup;
   }

   public int getGroupImgId()
   {
      return groupImgId;
   }

   public void setGroupImgId(int groupImgId)
   {
      this.groupImgId = groupImgId;
   }

   public String getGroupTxt()
   {
      return groupTxt;
   }

   public void setGroupTxt(String groupTxt)
   {
      this.groupTxt = groupTxt;
   }

   public boolean isTopic()
   {
      return isTopic;
   }

   public void setTopic(boolean isTopic)
   {
      this.isTopic = isTopic;
   }

   /**
    * Returns the stored list itself, so changes made through it show up in this entry.
    */
   public ArrayList<ActListItemBean> getTopic()
   {
      return topic;
   }

   /**
    * Overload of the boolean setTopic; keeps the caller's list object rather than a copy.
    */
   public void setTopic(ArrayList<ActListItemBean> topic)
   {
      this.topic = topic;
   }

   /**
    * Starts false and is changed only through setClick.
    */
   public boolean isClick()
   {
      return isClick;
   }

   public void setClick(boolean isClick)
   {
      this.isClick = isClick;
   }

}
