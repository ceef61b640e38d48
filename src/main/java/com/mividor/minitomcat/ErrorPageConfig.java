/*
 * Registers a single error page so that every 404 Not Found response is served from the path
 * configured under entry.index.page, letting unknown routes fall back to the entry page.
 */
package com.mividor.minitomcat;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.ErrorPage;
import org.springframework.boot.web.server.ErrorPageRegistrar;
import org.springframework.boot.web.server.ErrorPageRegistry;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * @ClassName : ErrorPageConfig
 * @Description : 错误页面重定向
 */
@Component
public class ErrorPageConfig implements ErrorPageRegistrar {

  @Value("${entry.index.page}")
  String entryIndexPage;

    @Override
    public void registerErrorPages(ErrorPageRegistry registry) {
        // The page path is read once at injection, and a missing property fails startup.
        ErrorPage error404Page = new ErrorPage(HttpStatus.NOT_FOUND, this.entryIndexPage);
        registry.addErrorPages(error404Page);
    }
}
