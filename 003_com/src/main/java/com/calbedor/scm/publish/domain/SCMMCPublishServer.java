package com.calbedor.scm.publish.domain;

public class SCMMCPublishServer {
}
