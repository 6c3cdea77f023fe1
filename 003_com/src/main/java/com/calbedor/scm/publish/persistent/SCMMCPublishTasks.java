package com.calbedor.scm.publish.persistent;

public class SCMMCPublishTasks {
}
