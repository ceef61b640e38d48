/*
 * Boots the Spring application, whose component scan picks up the error page registrar and SMS
 * controller in this package.
 */
package com.mividor.minitomcat;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MinitomcatApplication {

    public static void main(String[] args) {
        SpringApplication.run(MinitomcatApplication.class, args);
    }
}
