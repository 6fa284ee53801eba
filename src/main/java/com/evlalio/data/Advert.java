/*
 * Plain data holder for an advert or banner entry, with public mutable fields and no logic.
 */
package com.evlalio.data;

public class Advert {
    public String url;
    public String name;
    public int rId;
    public int type;

    public int bannerId;
    public int sortOrder;
    public String bannerPos;
    public int systemType;
    public int destId;
    public int bannerType;
    public int status;
    public String webAddress;
    public String regionId;
    public int bannerImgId;
    public String img;
    public int imgWidth;
    public int imgLength;
    public int viewNum;
    public long createTime;
    public String imgFile;
    public int widthVal;
    public int lengthVal;

    /**
     * Sets only url, name, rId and type. Every other field keeps its Java default of null or 0
     * until it is assigned directly.
     */
    public Advert(String url, String name, int rId, int type) {
        super();
        this.url = url;
        this.name = name;
        this.rId = rId;
        this.type = type;
    }

}
