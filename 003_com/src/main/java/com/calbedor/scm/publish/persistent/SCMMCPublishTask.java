package com.calbedor.scm.publish.persistent;

public class SCMMCPublishTask {
}
