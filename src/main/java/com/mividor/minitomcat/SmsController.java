/*
 * Exposes one GET endpoint that sends a verification code by SMS. A request must carry the
 * configured shared token. The controller then builds a client config from the injected
 * credentials, endpoint and protocol, decodes the Base64 sign name, and sends a templated message
 * whose single parameter is the code. All settings come from properties read at injection, while a
 * new client is built on every call.
 */
package com.mividor.minitomcat;

import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.dysmsapi20170525.models.SendSmsResponse;
import com.aliyun.teaopenapi.models.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RestController
public class SmsController {

    Logger logger = LoggerFactory.getLogger(SmsController.class);

    @Value("${AliYun.SMS.AccessKeyId}")
    private String AccessKeyId;

    @Value("${AliYun.SMS.AccessKeySecret}")
    private String AccessKeySecret;

    @Value("${AliYun.SMS.SignName}")
    private String SignName;

    @Value("${AliYun.SMS.TemplateCode}")
    private String TemplateCode;

    @Value("${AliYun.SMS.Token}")
    private String Token;

    @Value("${AliYun.SMS.Endpoint}")
    private String Endpoint;

    @Value("${AliYun.SMS.Protocol}")
    private String Protocol;


    @GetMapping("api/sendsms")
    @ResponseBody
    @ResponseStatus(code = HttpStatus.OK)
    public ResponseEntity<SendSmsResponse> sendSms(@RequestParam("phone") String number,
                                                   @RequestParam("code") String code,
                                                   @RequestParam("token") String token){

        // The token is checked first, so a mismatched caller gets 400 before any SMS work; calling
        // equals on the configured value makes a null request token a plain mismatch.
        if(!Token.equals(token))
        {
            logger.error("token不合法");
            return new ResponseEntity(HttpStatus.BAD_REQUEST);
        }


       if (number == null || code == null) {
           logger.error("参数不合格");
           return new ResponseEntity(HttpStatus.BAD_REQUEST);
       }

        logger.info("手机号:" + number);
        logger.info("code:" + "******");

        Config config = new Config()
                // 您的AccessKey ID
                .setAccessKeyId(this.AccessKeyId )
                // 您的AccessKey Secret
                .setAccessKeySecret(this.AccessKeySecret );
        // 访问的域名
        config.endpoint = this.Endpoint;
        config.protocol = this.Protocol;
        try {

            Client client = new Client(config);

            // The sign name is stored Base64-encoded in configuration and decoded as UTF-8 here;
            // invalid Base64 throws and ends up in the catch below.
            String signName=new String(Base64.getDecoder().decode(SignName),StandardCharsets.UTF_8);

            logger.info("签名Base64名称:" + SignName);
            logger.info("签名名称:" + signName);

            // escape the code so it cannot break out of the JSON string
            String escapedCode = code.replace("\\", "\\\\").replace("\"", "\\\"");

            // The template parameter is a JSON object with the single key code, for example code
            // ab"c becomes {"code":"ab\"c"}.
            SendSmsRequest sendSmsRequest = new SendSmsRequest()
                    .setPhoneNumbers(number)
                    .setSignName(signName)
                    .setTemplateCode(TemplateCode)
                    .setTemplateParam("{\"code\":\"" + escapedCode + "\"}");

            SendSmsResponse response = client.sendSms(sendSmsRequest);
            return new ResponseEntity(response, HttpStatus.OK);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            // Any failure, from building the client to sending, is logged and answered with status
            // 200 and an empty response object, so callers must inspect the body rather than the
            // status.
            return new ResponseEntity(new SendSmsResponse(), HttpStatus.OK);
        }
    }


}
