package com.pelvano.spiritlamp.utils;

/**
 * 常量表
 */
public class Constants {

    /*----------------  小物的属性设置  -------------*/
//    小物默认设置
    public static final int DEAFAULT_SETTING = 20;
//    改变小物颜色
    public static final int CHANGE_COLOR  = 1;
//    小物打开
    public static final int OPEN_TIME = 1 ;
//    小物关闭
    public static final int CLOSE_TIME = 2;
//    小物年龄
    public static final int USER_AGE = 3;
//    小物数量
    public static final int QUANTITY_LAMP = 4;
//    小物版本
    public static final int VERSION_OF_LAMP = 6;
//  模式升级
    public static final int MODE_UPGRADE = 7;
/*--------------- 小物的颜色设置（光谱）---------------*/
    public static final int SET_LAMP_COLOR = 17;

/*------------------  小物的的开灯时间  -----------------*/
    public static final int OPEN_LAMP_TIME=10;
/*------------------  小物的的关灯时间  -----------------*/
    public static final int CLOSE_LAMP_TIME=1;
//    小物打开
    public static final int OPEN_LAMP=2;
//    小物关闭
    public static final int CLOSE_LAMP=3;
}
