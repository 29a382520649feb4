package com.lib.api.local;

/**
 * 省、市、县区的通用属性
 */
public interface DACAddress extends Province {
    /**
     * 获取邮编 *
     */
    String getPostCode();

    /**
     * 设置邮政编码 *
     */
    void setPostCode(String code);
}
