/* Stand-in for the network-diagnosis SDK's test task (com.netdoc, not served): the fields its callers set. */
package com.netdoc;

public class TaskInfo {
    public String vid;
    public String tvid;
    public String bid;
    public int timepoint;
    public int vipUser;
    public int vipRes;
    public String aid;
    public String cid;
    public String cookie;
    public String uid;
    public String platformid;
    public String deviceid;
    public String k_ver;
    public String k_from;
    public String k_ver_puma;
    public String qyid;
    public int app_errcode;
    public String sgti;
}
