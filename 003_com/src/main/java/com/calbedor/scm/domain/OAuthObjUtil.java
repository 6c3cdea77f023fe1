package com.calbedor.scm.domain;

public class OAuthObjUtil {
}
