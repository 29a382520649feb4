/*
 * Serializable row model with two roles. It either pairs up to two ActListItemBean entries side by
 * side or, with isGroup set, stands for a group header with an image resource id and text.
 * Positions are kept in groupIndex and itemIndex, and isClick holds a clicked flag for the row.
 */
package com.fenlera.bean;

import java.io.Serializable;

public class ActListItemBeanDouble implements Serializable
{

   private static final long serialVersionUID = -3173768246672937844L;

   private ActListItemBean bean_1;

   private ActListItemBean bean_2;

   private int groupImgId;

   private String groupTxt;

   /**
    * Both flags start false, so a new row is an item row that has not been clicked.
    */
   private boolean isGroup =false, isClick=false;
   
   /**
    * Both indexes start at -1 until a setter assigns a position.
    */
   private int groupIndex =-1, itemIndex = -1;
   
   public boolean isClick()
   {
      return isClick;
   }

   public void setClick(boolean isClick)
   {
      this.isClick = isClick;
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

   public ActListItemBean getBean_1()
   {
      return bean_1;
   }

   public void setBean_1(ActListItemBean bean_1)
   {
      this.bean_1 = bean_1;
   }

   public ActListItemBean getBean_2()
   {
      return bean_2;
   }

   public void setBean_2(ActListItemBean bean_2)
   {
      this.bean_2 = bean_2;
   }

   public int getGroupIndex()
   {
      return groupIndex;
   }

   public void setGroupIndex(int groupIndex)
   {
      this.groupIndex = groupIndex;
   }

   public int getItemIndex()
   {
      return itemIndex;
   }

   public void setItemIndex(int itemIndex)
   {
      this.itemIndex = itemIndex;
   }
   
}
