/*
 * Holds the codes that HttpUtils_2 and its listeners exchange. Status codes travel in
 * Message.what. Request tags are passed with each request and come back in Message.arg1 to
 * OnHttpListener. The string names follow them. Because status and tag use separate fields, a tag
 * may share a number with a status without clashing. A listener serving several requests tells
 * replies apart only by tag, so the tags must stay distinct from one another.
 */
package com.evlalio.httpmanager;

public class HttpConstants {

	/**
	 * Posted by HttpUtils_2 when a task ends with a null or empty body. The handler reads no obj
	 * for this status and calls onFailed with an empty error text.
	 */
	public static final int FAILD = 1;
	/**
	 * For this status the handler turns msg.obj into the onFailed error text. A null obj throws
	 * there, and the listener then gets FAILD_CONNECTION_ERROR instead.
	 */
	public static final int FAILD_CONNECTION_SERVER_FAILD = 4;
	/**
	 * Reported to onFailed, with an empty error text, whenever the handler throws while handling
	 * any status other than FAILD_NETWORK_NOT_EXISTS. A decrypt failure or a null obj are
	 * examples.
	 */
	public static final int FAILD_CONNECTION_ERROR = -99;
	/**
	 * Posted before any task starts when Util.isNetworkAvailable reports no network. The handler
	 * shows a toast and calls onFailed with an empty error text.
	 */
	public static final int FAILD_NETWORK_NOT_EXISTS = -1;
	/**
	 * Handled the same way as FAILD_CONNECTION_SERVER_FAILD: msg.obj becomes the error text.
	 */
	public static final int FAILD_SESSION_TIMEOUT = -888;
	/**
	 * Only this status has its body decrypted. The body then reaches onResponse, but only if
	 * checkVersion lets it through.
	 */
	public static final int HTTP_SUCCESS = 0;

	/**
	 * 请求标记
	 */
	public static final int UPLOADDEVICEINFO = 102;
	/**
	 * The values do not follow declaration order: this one is lower than the one above, 175 and
	 * 176 are swapped, and 191 and 192 sit among the 170s. Find a free value by scanning the whole
	 * list, not the last entry.
	 */
	public static final int GETDREDGECITY = 101;

	// 注册设备
	public static final int REGISTERDEVICE = 103;
	// 解除设备注册
	public static final int UNREGISTERDEVICE = 104;

	/**
	 *用户提建议或者反馈 
	 */
	public static final int ADVICECOLLECT = 105;

	/**
	 * 获取顶部的广告栏数据
	 */
	public static final int GETBANNER_TOP = 106;

	/**
	 * 登陆
	 */
	public static final int LOGIN = 107;

	/**
	 * 发送注册验证码
	 */
	public static final int SENDREGISTERCODE = 108;

	/**
	 * 校验验证码
	 */
	public static final int VALIDATEAUTHCODE = 109;

	/**
	 * 注册
	 */
	public static final int REGISTER = 110;

	// 获取车辆列表
	public static final int GETCARLIST = 111;

	/**
	 * 获取热门汽车品牌列表
	 */
	public static final int QUERYTOPCARBRAND = 112;

	/**
	 * 获取热门汽车车系
	 */
	public static final int QUERYSERIESBYTOPBRAND = 113;

	/**
	 * 查询车系型号
	 */
	public static final int QUERYMODELBYSERIES = 114;
	/**
	 * 增加车型信息
	 */
	public static final int ADDNEWCAR = 115;
	/**
	 * 删除车辆信息
	 */
	public static final int DELETECAR = 116;

	/**
	 * 修改汽车车型
	 */
	public static final int UPDATECAR = 117;

	/**
	 * 关键字简单搜索商家
	 */
	public static final int SEARCHENTSIMPLE = 118;

	/**
	 * 搜索商家
	 */
	public static final int SEARCHENT = 119;

	/**
	 * 获取服务项目顶级分类
	 */
	public static final int GETTOPSERITEMCAT = 120;

	/**
	 * 根据顶级分类获取服务项目
	 */
	public static final int GETSERITEMBYTOPCAT = 121;

	/**
	 * 获取所有省份
	 */
	public static final int GETALLPROVINCE = 122;
	/**
	 * 根据省份获取城市
	 */
	public static final int GETCITYBYPROVINCE = 123;

	/**
	 * Follows GETCITYBYPROVINCE at 123, continuing the province, city and district sequence.
	 */
	public static final int GETDISTRICTBYCITY = 124;

	/**
	 * 查询商圈
	 */
	public static final int GETBUSINESSCIRCLE = 125;
	/**
	 * 搜索红包
	 */
	public static final int SEARCHTICKET_REDPACK = 126;

	/**
	 * 搜索优惠券
	 */
	public static final int SEARCHTICKET_COUPON = 127;

	/**
	 * Its int value sits between the two SEARCHTICKET tags and the GETBANNER_BOTTOM tag.
	 */
	public static final int GETTICKET = 128;

	/**
	 * 获取广告位下面的数据
	 */
	public static final int GETBANNER_BOTTOM = 129;

	/**
	 * 红包列表
	 */
	public static final int GETTICKETINFOLIST_REDPACK = 130;

	/**
	 * This is the coupon twin of GETTICKETINFOLIST_REDPACK at 130. Only one GetTicketInfoList
	 * string exists below, so only the int tag separates the two on the way back.
	 */
	public static final int GETTICKETINFOLIST_COUPON = 131;

	/**
	 * 优惠券详情
	 */
	public static final int GETTICKETINFO = 132;
	/**
	 * 查询企业详细信息
	 */
	public static final int GETENTDETAILINFO = 133;

	/**
	 * 收藏企业
	 */
	public static final int ADDCOLLECTENT = 134;

	/**
	 * 取消收藏企业
	 */
	public static final int DELECTCOLLECTENT = 135;

	/**
	 * 判断企业是否已经被收藏
	 */
	public static final int HASCOLLECTENT = 136;

	/**
	 * 套餐详情
	 */
	public static final int GETENTPACKDETAIL = 137;
	/**
	 * 套餐列表
	 */
	public static final int GETENTPACKBYENT = 138;
	/**
	 * 配件列表
	 */
	public static final int GETPRODUCTBYENT = 139;
	/**
	 * 服务列表
	 */
	public static final int GETENTSERBYENT = 140;
	/**
	 * 企业对应红包列表
	 */
	public static final int SEARCHTICKETBYENT_REDPACK = 141;
	/**
	 * 企业对应优惠券列表
	 */
	public static final int SEARCHTICKETBYENT_COUPON = 142;

	/**
	 * 获取最近消费的商家
	 */
	public static final int GETLASTCOMSUMENT = 143;
	
	/**
	 * 获取默认车辆列表
	 */
	public static final int GETDEFAULTCARLIST = 144;
	
	/**
	 * 车型设置默认
	 */
	public static final int SETDEFAULTCAR = 145;
	
	/**
	 * 服务详情
	 */
	public static final int GETENTSERDETAIL = 146;
	/**
	 * 商品物品详情
	 */
	public static final int GETENTPRODUCTDETAIL = 147;
	/**
	 * 发布询价单（第一步）
	 */
	public static final int TOADDINQUIRY = 148;
	/**
	 * 发布询价单（第二步）
	 */
	public static final int ADDINQUIRY = 149;
	/**
	 * 获取所有询价单
	 */
	public static final int QUERYALLINQUIRY = 150;
	/**
	 * 获取车主参与询价
	 */
	public static final int QUERYOWNERATTENDENT = 151;
	/**
	 * 获取车主信息
	 */
	public static final int GETOWNERINFO = 152;
	/**
	 * 修改车主信息
	 */
	public static final int MODIFYOWNERINFO = 153;
	/**
	 * 上传车主头像
	 */
	public static final int MODIFYOWNERPORTRAIT = 154;
	/**
	 * 查看报价列表
	 */
	public static final int QUERYQUOTATION = 155;
	/**
	 * 创建订单
	 */
	public static final int CREATEORDER = 156;
	/**
	 * 车主在店内使用代金券
	 */
	public static final int OWNERTICKETINENT_REDPACK = 157;

	/**
	 * This is the coupon twin of OWNERTICKETINENT_REDPACK at 157, alongside the single
	 * OwnerTicketInEnt string below.
	 */
	public static final int OWNERTICKETINENT_COUPON = 158;

	/**
	 * 好评
	 */
	public static final int GETSCOREINFO_GOOD = 159;

	/**
	 * 中评
	 */
	public static final int GETSCOREINFO_NORMAL = 160;

	/**
	 * 差评
	 */
	public static final int GETSCOREINFO_BAD = 161;

	/**
	 * 所有评论
	 */
	public static final int GETSCOREINFO_ALL = 162;

	/**
	 * Has no doc comment; it continues the sequence right after the four GETSCOREINFO tags, 159 to
	 * 162.
	 */
	public static final int GETMASTERSBYENT = 163;

	public static final int READYFORPAY = 164;

	public static final int PRICEORDER = 165;

	/**
	 * Only an _ALL variant exists for this tag, though the suffix matches the split pattern used
	 * by the other tags.
	 */
	public static final int QUERYORDERBYOWNER_ALL = 166;

	/**
	 * Jumps from 166 to 171; no field in this class holds 167 to 170.
	 */
	public static final int ADDINQUIRYWITHNOPIC = 171;

	/**
	 * HttpUtils_2.checkVersion inspects every successful response whatever its tag, so update
	 * prompts do not depend on this tag being used.
	 */
	public static final int CHECKVERSION = 172;
	/**
	 * 广告屏详情
	 */
	public static final int GETENTPROMO = 191;
	/**
	 * 创建订单（红包或代金券专用）
	 */
	public static final int CREATEORDERFROMTICKET = 192;
	/**
	 * 获取订单详情
	 */
	public static final int QUERYORDERBYID = 173;
	/**
	 * FINDPASSWORD at 175 is declared after SENDFINDPWDCODE at 176. Declaration order carries no
	 * meaning for any value here.
	 */
	public static final int RENOTICEENT = 174;
	/**
	 * 请求找回密码验证码
	 */
	public static final int SENDFINDPWDCODE = 176;
	/**
	 * 找回密码
	 */
	public static final int FINDPASSWORD = 175;
	/**
	 * 取消订单
	 */
	public static final int CANCELORDER = 177;
	/**
	 * 删除订单
	 */
	public static final int DELETEORDER = 178;
	/**
	 * 订单退款
	 */
	public static final int REFOUNDORDER = 179;
	/**
	 * 订单下单接口
	 */
	public static final int BOOKORDER = 180;
	/**
	 * 获取VIP店新流量
	 */
	public static final int COUNTENTVOLUME = 181;
	/**
	 * 询价单追加评论
	 */
	public static final int ADDCOMMENT = 182;
	/**
	 * 修改密码
	 */
	public static final int MODIFYPASSWORD = 183;
	/**
	 * 发送换绑验证码
	 */
	public static final int SENDREBOUNDCODE = 184;
	/**
	 * 手机号换绑
	 */
	public static final int REBOUND = 185;
	/**
	 * 删除询价单
	 */
	public static final int DELETEINQUIRY = 186;
	/**
	 * 统计红包及优惠券数
	 */
	public static final int COUNTTICKETBYOWNER = 187;
	/**
	 * 得到所有未读消息数
	 */
	public static final int COUNTALLUNREADMSGBYOWNER = 188;
	/**
	 * 后付款
	 */
	public static final int AFTERPAY = 189;
	/**
	 * 删除消息
	 */
	public static final int DELETENOTICEBYID = 190;
	/**
	 * Each string below equals its field name letter for letter. Unlike the int tags, one name may
	 * match several tags; GetScoreInfo, for example, sits beside the four GETSCOREINFO_ tags.
	 */
	public static final String Register = "Register";
	public static final String SendRegisterCode = "SendRegisterCode";
	public static final String ValidateAuthCode = "ValidateAuthCode";
	public static final String Login = "Login";
	public static final String RegisterDevice = "RegisterDevice";
	/**
	 * Matches both GETBANNER_TOP at 106 and GETBANNER_BOTTOM at 129 by name, so this string alone
	 * does not say which banner is meant.
	 */
	public static final String GetBanner = "GetBanner";
	public static final String SearchEntSimple = "SearchEntSimple";
	public static final String SearchEnt = "SearchEnt";
	public static final String GetTopSerItemCat = "GetTopSerItemCat";
	public static final String GetSerItemByTopCat = "GetSerItemByTopCat";
	public static final String GetAllProvince = "GetAllProvince";
	public static final String GetCityByProvince = "GetCityByProvince";
	public static final String GetBusinessCircle = "GetBusinessCircle";
	public static final String GetDistrictByCity = "GetDistrictByCity";
	/**
	 * Matches by name both SEARCHTICKET_REDPACK and SEARCHTICKET_COUPON. The per-enterprise pair
	 * has its own SearchTicketByEnt string.
	 */
	public static final String SearchTicket = "SearchTicket";
	public static final String GetTicket = "GetTicket";
	public static final String GetEntDetailInfo = "GetEntDetailInfo";
	public static final String GetTicketInfo = "GetTicketInfo";
	public static final String CheckVersion = "CheckVersion";
	public static final String AdviceCollect = "AdviceCollect";
	public static final String GetDredgeCity = "GetDredgeCity";
	public static final String UploadDeviceInfo = "UploadDeviceInfo";
	public static final String UnregisterDevice = "UnregisterDevice";
	public static final String AddNewCar = "AddNewCar";
	public static final String QueryModelBySeries = "QueryModelBySeries";
	public static final String GetCarList = "GetCarList";
	public static final String QueryTopCarBrand = "QueryTopCarBrand";
	public static final String QuerySeriesByTopBrand = "QuerySeriesByTopBrand";
	public static final String DeletCar = "DeletCar";
	public static final String UpdateCar = "UpdateCar";
	/**
	 * Matches both OWNERTICKETINENT tags, 157 and 158, by name.
	 */
	public static final String OwnerTicketInEnt = "OwnerTicketInEnt";
	public static final String QueryQuotation = "QueryQuotation";
	public static final String CreateOrder = "CreateOrder";
	public static final String CreateOrderFromTicket = "CreateOrderFromTicket";
	public static final String GetOwnerInfo = "GetOwnerInfo";
	public static final String ModifyOwnerInfo = "ModifyOwnerInfo";
	public static final String ModifyOwnerPortrait = "ModifyOwnerPortrait";
	public static final String QueryOwnerAttendEnt = "QueryOwnerAttendEnt";
	public static final String QueryAllInquiry = "QueryAllInquiry";
	public static final String ToAddInquiry = "ToAddInquiry";
	public static final String AddInquiry = "AddInquiry";
	public static final String GetEntProductDetail = "GetEntProductDetail";
	public static final String GetEntSerDetail = "GetEntSerDetail";
	public static final String GetLastComsumEnt = "GetLastComsumEnt";
	public static final String SetDefaultCar = "SetDefaultCar";
	public static final String GetDefaultCarList = "GetDefaultCarList";
	public static final String SearchTicketByEnt = "SearchTicketByEnt";
	public static final String GetEntPackByEnt = "GetEntPackByEnt";
	public static final String GetProductByEnt = "GetProductByEnt";
	public static final String GetEntSerByEnt = "GetEntSerByEnt";
	public static final String AddCollectEnt = "AddCollectEnt";
	public static final String HasCollectEnt = "HasCollectEnt";
	public static final String DelectCollectEnt = "DelectCollectEnt";
	public static final String GetEntPackDetail = "GetEntPackDetail";
	public static final String AddInquiryWithNoPic = "AddInquiryWithNoPic";
	public static final String AddComment = "AddComment";
	/**
	 * One name for GETSCOREINFO_GOOD, _NORMAL, _BAD and _ALL, 159 to 162.
	 */
	public static final String GetScoreInfo = "GetScoreInfo";
	public static final String GetMastersByEnt = "GetMastersByEnt";
	public static final String BookOrder = "BookOrder";
	public static final String CountEntVolume = "CountEntVolume";
	public static final String ModifyPassword = "ModifyPassword";
	public static final String SendReboundCode = "SendReboundCode";
	public static final String Rebound = "Rebound";
	public static final String DeleteInquiry = "DeleteInquiry";
	public static final String CountTicketByOwner = "CountTicketByOwner";
	public static final String CountAllUnreadMsgByOwner = "CountAllUnreadMsgByOwner";
	public static final String AfterPay = "AfterPay";
	public static final String DeleteNoticeById = "DeleteNoticeById";
	public static final String GetEntPromo = "GetEntPromo";
	/**
	 * Matches both GETTICKETINFOLIST tags, 130 and 131, by name.
	 */
	public static final String GetTicketInfoList = "GetTicketInfoList";
	public static final String ReadyForPay = "ReadyForPay";
	public static final String PriceOrder = "PriceOrder";
	/**
	 * Its only int counterpart by name is QUERYORDERBYOWNER_ALL at 166.
	 */
	public static final String QueryOrderByOwner = "QueryOrderByOwner";
	public static final String QueryOrderById = "QueryOrderById";
	public static final String RenoticeEnt = "RenoticeEnt";
	public static final String FindPassword = "FindPassword";
	public static final String SendFindPwdCode = "SendFindPwdCode";
	public static final String RefoundOrder = "RefoundOrder";
	public static final String CancelOrder = "CancelOrder";
	public static final String DeleteOrder = "DeleteOrder";
}
