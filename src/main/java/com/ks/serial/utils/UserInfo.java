/*
 * Plain mutable holder of public String fields and one Bitmap, with no methods or checks.
 */
package com.ks.serial.utils;

import android.graphics.Bitmap;

public class UserInfo {
    public String name;
    public String sex;
    public String nation;
    public String brithday;
    public String address;
    public String id;
    public String issue;
    public String exper,exper2;
    public Bitmap headBtm;
}
