/*
 * Holds the server's endpoint paths as constants, which interface fields make implicitly public,
 * static and final. Every value except IMG_HOST is a relative path. Paths ending in "=" expect a
 * value appended, e.g. GETALLORDERS_BYPAGES + 3 gives "order/getOrders.json?pageNo=3".
 */
package com.meldenix.rentcar.net;

/**
 * 定义各个请求路径
 */
public interface Urls {
    /**
     * Absolute scheme, address and port, unlike the relative paths below.
     */
    String IMG_HOST = "http://203.0.113.10:80";

    // 登录******************************************
    String LOGIN = "user/login.json";
    /**
     * TokenService posts to this path every 25 minutes to obtain a replacement token.
     */
    String REFRENSHTOKEN = "token/refresh.json";
    String REGISTERING = "user/register.json";
    String SENDCODE = "code/send.json"; // 短信验证码
    String FORGET_PWD = "user/forget_pwd.json"; // 忘记密码
    String UPDATA_PWD = "user/update_pwd.json";

    // 首页**********************************************
    /** 获取轮播内容 */
    String GETACTIVITY = "activity/getActivity.json";
    // 车型**************************************************
    String GETCARTYPES = "car/getCarTypes.json";
    // 抬头地址**********************************************
    String GETRENTADDR = "car/getAddrs.json?type=1";
    /**
     * Same endpoint as GETRENTADDR; only the type query value differs, 2 here versus 1 there.
     */
    String GETRETURNADDR = "car/getAddrs.json?type=2";

    // 配置项接口**************************************************
    String GET_CONFIG = "config/items.json";
    //最新版本
    String GET_VERSION = "version/refresh.json";

    // 请求订单**************************************************
    String GETALLORDERS = "order/getOrders.json";

    // 按页请求订单**************************************************
    String GETALLORDERS_BYPAGES = "order/getOrders.json?pageNo=";

    // 根据订单号查询单个订单**************************************************
    String GETORDERBYID = "order/getSingleOrder.json?order_id=";

    // 下订单**************************************************
    String RENTCAR = "order/postOrder.json";

    // 取消订单**************************************************
    String CANCEL_ORDER = "order/cancelOrder.json";

    // 退车下订单**************************************************
    String RETURNCAR = "order/updateOrder.json";

    // 取充值列表**************************************************
    String GETRECHARGES = "pay/getRecharges.json";

    // 获取支付参数**************************************************
    String PAY_SERVER = "pay/getParams.json?payType=";

    // 金额**************************************************
    String GETBALANCE = "user/getMoney.json";
    /**
     * Resolves to the same path as GET_CONFIG, so both constants request the same resource.
     */
    String GETPRICEITEMS = "config/items.json";

    // 分享内容*********************************************
    String GETSHARECONTENT = "share/getContent.json";

    // 账户管理**************************************
    String GETPROTOCOL = "protocol/getProtocol.json";


}
