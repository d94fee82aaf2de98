package com.bralavan.outeyeai;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.List;

/** The real WeChat and Alipay SDKs: with no WeChat app and no Alipay account here, nothing is paid. */
public class PaymentTest extends Booted {
  @Test
  public void paymentsAnswerUnpaid() throws Exception {
    new Calls(modules).run(List.of("MyNativeModule.wxPay {\"appid\": \"wx-app\", \"partnerid\": \"1900000109\", \"prepayid\": \"wx2014\", "
        + "\"package\": \"Sign=WXPay\", \"noncestr\": \"5K8264ILTKCH16CQ\", \"timestamp\": \"1412000000\", \"sign\": \"C380BEC2\"}",
        "MyNativeModule.aliPay \"app_id=2015052600090779&sign=ERITJKEIJKJHKKK\""));
    awaitPrinted("event WxPayError");
    assertNotEquals("9000", awaitPrinted("callback aliPay \\[\"(\\d+)\"]").group(1));
  }
}
