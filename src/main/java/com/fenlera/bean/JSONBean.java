/*
 * Pairs a JSON string with its id through public fields only.
 */
package com.fenlera.bean;

public class JSONBean
{
   public String json;
   public String id;
}
