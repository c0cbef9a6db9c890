/*
 * Holds static server settings and URL builders, and queues HTTP work asynchronously. Every URL is
 * built from getServerBase, which takes the djn.server system property when set and otherwise
 * falls back to HTTP_PRO. addTask wraps a RestMessage in GetTask, PostTask or DevicePostTask by
 * method code and hands it to the shared ThreadPoolUtil. The call returns at once, and results
 * reach the protocol parser or ErrorHandler on a pool thread. The mutable static server fields
 * start at null or -1, and nothing here assigns them.
 */
package com.pd.communication;

/**
 * 通讯类,异步调用
 * 增加一个通讯请求请调用addTask(method, restMsg)方法，restMsg类封装了请求所需参数，参见RestMessage.java文件
 */
public class RestClient {

    //服务器地址前缀
    public static final String HTTP_PRO = "http://api.vendor.example:8002";

    /**
     * The server base: HTTP_PRO, unless the system property djn.server names another (a run on
     * this machine points it at the cloud stand-in).
     */
    public static String getServerBase(){
        return System.getProperty("djn.server", HTTP_PRO);
    }

    //服务器Ip
    public static String SERVER_IP = null;

    //my outlet pc server ip,port
    public static String AO_TCP_SERVER_IP = null;
    /**
     * -1, like null for the IP fields, marks a port not yet set; these statics are shared and
     * unsynchronized across threads.
     */
    public static int AO_TCP_SERVER_PORT = -1;

    //my cow outlet phone server ip,port,id
    public static String DJN_TCP_SERVER_IP = null;
    public static int DJN_TCP_SERVER_PORT = -1;
    public static int DJN_TCP_SERVER_ID = -1;

    /**
     * 获取server request url
     * @return
     */
    public static String getServerUrl(){

        // getServerUrl, getDeviceServerUrl and getServerPostUrl currently all yield the same base
        // plus "/interface".
        return getServerBase() + "/interface";

    }

    public static String getDeviceServerUrl(){

        return getServerBase() + "/interface";

    }


    public static String getServerPostUrl(){

        return getServerBase() + "/interface";

    }

    /**
     * 获取server post file url
     * @return
     */
    public static String getServerPostFileUrl(){

        return getServerBase() + "/post_file";

    }

    /**
     * 获取server File url
     * @return
     */
    public static String getServerFileUrl(){

        // Always returns the empty string, regardless of the server base.
        return  "";

    }

    /**
     * Method codes accepted by addTask: 1 queues a GetTask, 2 a PostTask and 3 a DevicePostTask.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int DEVICEPOST = 3;

    public static final int PD_APP_ID = 1;
    public static final int PD_PRODUCT_ID = 1;

    public static final int AO_PRODUCT_ID = 1;
    public static final int DJN_APP_ID = 11;
    public static final int DJN_PRODUCT_ID = 3;

    // 拼接符号
    public static final String ADD_SEPARATE = "_separate_";
    /**
     * Small integer codes for add operations; nothing in these tasks reads them.
     */
    public static final int ADD_FAMILY = 1;
    public static final int ADD_PC = 2;

    //my outlet plugin  entrance
    public static final String AO_PRODUCT_PLUGIN_ENTRANCE="com.pd.outletplugin";

    //my cow outlet plugin entrance
    public static final String DJN_PRODUCT_PLUGIN_ENTRANCE="com.pd.cowoutletplugin";

    /**
     * Only builds the task and submits it, so nothing is sent on the caller's thread; the message
     * must not be null, as each task reads it when it runs.
     */
    public static void addTask(int method, RestMessage restMsg){

        // A method code other than GET, POST or DEVICEPOST is dropped without error, and nothing
        // is queued.
        switch(method){

            case GET:
                GetTask gt = new GetTask(restMsg);
                ThreadPoolUtil.getInstance().excute(gt);
                break;

            case POST:

                PostTask pt = new PostTask(restMsg);
                ThreadPoolUtil.getInstance().excute(pt);
                break;

            case DEVICEPOST:

                DevicePostTask dpt = new DevicePostTask(restMsg);
                ThreadPoolUtil.getInstance().excute(dpt);
                break;

            default:
                break;

        }

    }

}
