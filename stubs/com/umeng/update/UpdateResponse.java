// Stand-in for the Umeng update SDK (not served by any registry): the update description handed to
// UmengUpdateListener. The stand-in's update service never offers an update, so none is ever made.
package com.umeng.update;

public class UpdateResponse {
}
