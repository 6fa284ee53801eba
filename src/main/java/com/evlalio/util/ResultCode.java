/*
 * Maps four-digit string result codes to the Chinese failure messages shown to users. The
 * constants are grouped in blocks of one hundred by subject. The static block fills one shared map
 * once, when the class loads. getFailedMsg reads that map and falls back to a fixed network-error
 * message for any code without an entry. Several constants have no entry, so they resolve to that
 * fallback, for example SUCCESS, PRAMETER_NULL, VERSION_FORBIDDEN, TICKET_USABLE, the WAIT_VERIFY
 * codes for packages, services and products, ORDER_NOT_TRANSACTION_NO and ORDER_FREE_PAY_SUCCESS.
 */
package com.evlalio.util;

import java.util.HashMap;
import java.util.Map;

public class ResultCode{
	
	/**
	 * Keyed by the code string. It is written only by the static block below, which runs before
	 * any call to getFailedMsg can read it.
	 */
	private static Map<String, String> map = new HashMap<String, String>();
	/**
	 * No message is registered for this code, so getFailedMsg("0000") returns the fallback text
	 * rather than a success message.
	 */
	public static final String SUCCESS = "0000"; // 成功
	
	/**
	 * PRAMETER_NULL, PRAMETER_ILLEGA and PRAMETER_NO_DEVICE are not put into the map, so only the
	 * two image codes in this block have their own messages.
	 */
	public static final String PRAMETER_NULL = "1000"; // 参数为空
	public static final String PRAMETER_ILLEGA = "1001"; // 参数不合法
	public static final String PRAMETER_IMG_OUT_OF_SIZE = "1002"; //图片大小超过上限
	public static final String PRAMETER_IMG_OUT_OF_TYPT = "1003"; // 图片格式不对
	public static final String PRAMETER_NO_DEVICE = "1004";
	
	/**
	 * Only VERSION_LATEST and VERSION_EARLIER get messages; the other three version codes fall
	 * back.
	 */
	public static final String VERSION_FORBIDDEN = "1100"; // 禁止升级
	public static final String VERSION_LATEST = "1101"; // 最新版本
	public static final String VERSION_EARLIER = "1102"; // 不是最新版本
	public static final String VERSION_NOT_FOUND = "1103"; // 未找到对应版本
	public static final String VERSION_LATEST_NOT_FOUND = "1104";

	public static final String ENT_NOT_FOUND = "1200"; // 找不到对应企业
	public static final String ENT_BEEN_CANCEL = "1201"; // 企业已注销
	public static final String ENT_WAIT_VERIFY = "1202"; // 企业在等待审核
	public static final String ENT_AUTHORITY_LIMIT = "1203"; // 企业用户权限不足
	public static final String ENT_USER_BEEN_CANCEL = "1204"; // 该企业用户已注销
	public static final String ENT_USER_NOT_EXIST = "1205"; // 该企业用户不存在
	
	public static final String OWNER_NOT_FOUND = "1300"; // 号码未注册
	public static final String OWNER_EXIST = "1301"; // 号码已经注册
	public static final String OWNER_BEEN_CANCEL = "1302";// 车主已经被注销
	public static final String OWNER_PASSWORD_MISMATCH = "1303"; // 车主密码错误
	public static final String OWNER_PASSWORD_EQUAL_NEW = "1304"; // 车主旧密码与新密码相同
	
	public static final String TICKET_NOT_FOUND = "1400"; // 红包或优惠券不存在
	public static final String TICKET_HAD_GOT = "1401"; // 红包或优惠券已被领取
	public static final String TICKET_HAD_OUT = "1402"; // 红包或优惠券没有剩余可领取
	public static final String TICKET_GOT_FAILED = "1403"; // 红包或优惠券领取失败
	public static final String TICKET_UNUSABLE = "1404"; // 红包或优惠券不可用
	/**
	 * TICKET_USABLE is the one ticket code without a map entry.
	 */
	public static final String TICKET_USABLE = "1405"; // 红包或优惠券可用
	public static final String TICKET_OUT_OF_DATE = "1406"; // 红包或优惠券失效
	
	public static final String CAR_NOT_EXIST = "1500"; // 车辆信息不存在
	
	public static final String COLLECTENT_NOT_FOUND = "1600"; // 关注不存在
	public static final String COLLECTENT_EXIST = "1601"; //  该企业已经关注
	public static final String COLLECTENT_NOT_DEL = "1602"; //  该企业不能取消关注
	
	public static final String NOTICE_NOT_FOUND = "1700"; // 通知消息不存在
	
	public static final String SMS_OUT_OF_LIMIT = "1800"; // 短信每天发送次数超过上限
	public static final String AUTH_CODE_MISMATCH = "1801"; // 短信验证码错误
	public static final String AUTH_CODE_EXPIRY = "1802"; // 短信验证码失效
	public static final String AUTH_CODE_SEND_FAILED = "1803"; // 短信验证码发送失败
	
	public static final String ENT_PACK_NOT_FOUND = "1900"; // 套餐信息不存在
	/**
	 * The WAIT_VERIFY codes for packages, services and products all lack map entries, unlike
	 * ENT_WAIT_VERIFY.
	 */
	public static final String ENT_PACK_WAIT_VERIFY = "1901"; // 套餐未被审核
	public static final String ENT_PACK_BEEN_CANCEL = "1902"; // 套餐已注销
	
	public static final String ENT_SER_NOT_FOUND = "2000"; // 服务信息不存在
	public static final String ENT_SER_WAIT_VERIFY = "2001"; // 服务未被审核
	public static final String ENT_SER_BEEN_CANCEL = "2002"; // 服务已注销
	public static final String ENT_SER_SECTION_NOT_FOUND = "2003"; // 找不到对应车身结构的价格
	
	public static final String ENT_CAR_PRODUCT_NOT_FOUND = "2100"; // 汽车用品不存在
	public static final String ENT_CAR_PRODUCT_WAIT_VERIFY = "2101"; // 汽车用品未被审核
	public static final String ENT_CAR_PRODUCT_BEEN_CANCEL = "2102"; // 汽车用品已注销
	
	public static final String ORDER_NOT_FOUND = "2200";// 订单信息不存在
	public static final String ORDER_HAS_SCORED = "2201";// 订单已被评价
	public static final String ORDER_HAD_FINISHED = "2202";// 订单已被消费
	public static final String ORDER_WAIT_FOR_PAY = "2203";// 订单等待支付中
	public static final String ORDER_HAD_CANCEL = "2204";// 订单已被取消
	public static final String ORDER_HAD_REFOUND = "2205";// 订单已被退款
	public static final String ORDER_WAIT_FOR_REFOUND = "2206";// 订单已申请退款
	
	public static final String ORDER_STATUS_ERROR = "2207";// 订单状态错误
	public static final String ORDER_NOT_TRANSACTION_NO = "2208";// 订单没有支付流水号
	/**
	 * ORDER_NOT_TRANSACTION_NO and ORDER_FREE_PAY_SUCCESS have no messages, while
	 * ORDER_STATUS_ERROR maps to a wording that differs from its comment.
	 */
	public static final String ORDER_FREE_PAY_SUCCESS = "2209";// 0元支付成功
	
	public static final String INQUIRY_NOT_FOUND = "2300";// 询价单不存在
	public static final String INQUIRY_NOTICE_TOO_OFFEN = "2301";// 同一询价单通知太频繁
	public static final String INQUIRY_FORBIDDEN = "2302";// 询价单被禁止
	public static final String INQUIRY_NO_PRICE = "2303"; // 询价单没有报价
	public static final String INQUIRY_IS_PRICE = "2304"; // 询价单是报价
	public static final String INQUIRY_DEL_BY_OWNER = "2305"; // 询价单被车主删除
	public static final String INQUIRY_DEL_BY_ENT = "2306"; // 询价单被企业删除

	
	public static final String SER_ITEM_NOT_EXIST = "2400";//服务项目不存在
	
	/**
	 * This value is also the block's one literal neighbour: "5001" is registered below with no
	 * named constant.
	 */
	public static final String SYSTEM_EXCEPTION = "5000"; // 十分抱歉，出现未知错误！

	static {
		
		map.put(PRAMETER_IMG_OUT_OF_SIZE, "图片大小超过上限");
		map.put(PRAMETER_IMG_OUT_OF_TYPT, "图片格式不对");

		
		map.put(VERSION_LATEST, "当前版本是最新版本");
		map.put(VERSION_EARLIER, "当前版本不是最新版本");

		map.put(ENT_NOT_FOUND, "找不到对应企业");
		map.put(ENT_BEEN_CANCEL, "企业已被注销");
		map.put(ENT_WAIT_VERIFY, "企业在等待审核");
		map.put(ENT_AUTHORITY_LIMIT, "企业用户权限不足");
		map.put(ENT_USER_BEEN_CANCEL, "企业用户已注销");
		map.put(ENT_USER_NOT_EXIST, "企业用户不存在");

		map.put(OWNER_NOT_FOUND, "号码未注册");
		map.put(OWNER_EXIST, "车主已经存在");
		map.put(OWNER_BEEN_CANCEL, "车主已经被注销");
		map.put(OWNER_PASSWORD_MISMATCH, "车主密码错误");
		map.put(OWNER_PASSWORD_EQUAL_NEW, "车主旧密码与新密码相同");

		map.put(TICKET_NOT_FOUND, "红包或优惠券找不到");
		map.put(TICKET_HAD_GOT, "红包或优惠券已被领取");
		map.put(TICKET_HAD_OUT, "红包或优惠券没有剩余可领取");
		map.put(TICKET_GOT_FAILED, "红包或优惠券领取失败");
		map.put(TICKET_UNUSABLE, "红包或优惠券不可用");
		map.put(TICKET_OUT_OF_DATE, "红包或优惠券失效");

		map.put(CAR_NOT_EXIST, "车辆信息不存在");
		
		map.put(COLLECTENT_NOT_FOUND, "关注不存在");
		map.put(COLLECTENT_EXIST, "该企业已经关注");

		map.put(NOTICE_NOT_FOUND, "通知消息不存在");
		
		map.put(SMS_OUT_OF_LIMIT, "短信每天发送次数超过上限");
		map.put(AUTH_CODE_MISMATCH, "短信验证码错误");
		map.put(AUTH_CODE_EXPIRY, "短信验证码失效");
		map.put(AUTH_CODE_SEND_FAILED, "短信验证码发送失败");

		map.put(ENT_PACK_NOT_FOUND, "套餐信息不存在");
		map.put(ENT_PACK_BEEN_CANCEL, "套餐已注销");
		
		map.put(ENT_SER_NOT_FOUND, "服务信息不存在");
		map.put(ENT_SER_BEEN_CANCEL, "服务已被注销");
		map.put(ENT_SER_SECTION_NOT_FOUND, "找不到对应车身结构的价格");
		
		map.put(ENT_CAR_PRODUCT_NOT_FOUND, "汽车用品不存在");
		map.put(ENT_CAR_PRODUCT_BEEN_CANCEL, "汽车用品已被注销");
		
		map.put(ORDER_NOT_FOUND, "订单信息不存在");
		map.put(ORDER_HAS_SCORED, "订单已被评价");
		map.put(ORDER_HAD_FINISHED, "订单已被消费");
		map.put(ORDER_WAIT_FOR_PAY, "订单等待支付中");
		map.put(ORDER_HAD_CANCEL, "订单已被取消");
		map.put(ORDER_HAD_REFOUND, "订单已退款");
		map.put(ORDER_WAIT_FOR_REFOUND, "订单已申请退款");
		
		map.put(INQUIRY_NOT_FOUND, "询价单不存在");
		map.put(INQUIRY_NOTICE_TOO_OFFEN, "操作太过频繁");
		map.put(INQUIRY_FORBIDDEN, "询价单禁止被删除");
		map.put(INQUIRY_NO_PRICE, "询价单还没报价");
		map.put(INQUIRY_IS_PRICE, "询价单已经报价");
		map.put(INQUIRY_DEL_BY_OWNER, "询价单已经被车主删除");
		map.put(INQUIRY_DEL_BY_ENT, "询价单已经被企业删除");
		
		map.put(SER_ITEM_NOT_EXIST, "服务项目不存在");
		
		map.put(ORDER_STATUS_ERROR, "订单状态已改变");
		
		map.put(SYSTEM_EXCEPTION, "十分抱歉，出现未知错误！");
		
		// Every key put here is distinct, so the order of the puts does not matter and no entry
		// overwrites another.
		map.put(COLLECTENT_NOT_DEL, "该企业不能取消关注");
		
		//自定义
		map.put("5001", "缺少数据");
		
	}

	
	/**
	 * 
	 * @param code 返回码
	 * @return 返回码对应的错误信息
	 */
	public static String getFailedMsg(String code) {
		// HashMap accepts a null key, so a null code also gives null here and takes the fallback
		// path instead of throwing.
		String msg = map.get(code);
		if (msg == null) {
			// This one message covers both unknown codes and known codes with no registered text.
			msg = "网络连接异常";
		}
		return msg;
	}


}
