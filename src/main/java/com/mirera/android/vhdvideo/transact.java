/*
 * Builds OVSDB transactions as JSON strings, each an array naming the database (vWan or adaraWan)
 * followed by one operation, and hands each to the native execOVSDBClient. provisionOVSDB inserts
 * the rows for the phone address and peer; storeVpnIP and storeServiceStatus later update rows it
 * created by matching vpnprefix 32 and rounds 0; cleanOVSDB deletes by values those inserts set.
 * Every method issues its calls in sequence and reads no result back from the native side.
 */
package com.mirera.android.vhdvideo;

import android.util.Log;

public class transact {


    private static final String TAG = "OVSDBclientTransact";

    /**
     * Rewrites vpnip in every mobile_proxy row with vpnprefix 32, the prefix provisionOVSDB
     * inserts. The address is pasted between quotes as it stands, so it must already be plain JSON
     * string text.
     */
    public static void storeVpnIP(String vpnip)
        {


        String transact = "[\"adaraWan\",{\"op\":\"update\", \"table\":\"mobile_proxy\", "
            + "\"row\":{\"vpnip\":\"" + vpnip + "\"}, "
            + "\"where\":[[\"vpnprefix\", \"==\", 32]]}]";

        Log.w(TAG,"transact = "+transact);
        DroidProxyJNILib.execOVSDBClient(transact);
        }

    /**
     * Writes the same number into two rows, the adaraWan mobile_proxy row and the vWan proxyopts
     * row with rounds 0; it goes in unquoted as a JSON integer, so 1 gives servicestatus 1.
     */
    public static void storeServiceStatus(int servicestatus)
        {

        DroidProxyJNILib.execOVSDBClient("[\"adaraWan\",{\"op\":\"update\", \"table\":\"mobile_proxy\", "
            + "\"row\":{\"servicestatus\": " +servicestatus + "}, "
            + "\"where\":[[\"vpnprefix\", \"==\", 32]]}]");

        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"update\", \"table\":\"proxyopts\", "
            + "\"row\":{\"servicestatus\": " +servicestatus + "}, "
            + "\"where\":[[\"rounds\", \"==\", 0]]}]");

        }


    /**
     * Issues inserts only; the where clauses in cleanOVSDB are what remove these rows. Always
     * returns 1, whatever the native calls did.
     */
    public static int provisionOVSDB(String phonevip, String peerip)
        {
        Utils u = new Utils();
        // The device's own address fills peer_opts source, while phonevip and peerip come from the
        // caller.
        String myip = u.getIPAddress(true);


        // Port 7704 is the value cleanOVSDB matches to delete this row.
        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"peer_opts\", "
            + "\"row\":{\"source\": \""+myip+"\","
            + "\"peerd\": \""+peerip+"\", \"port\":7704,\"noconnect\":false, \"interface\":\"General\", "
            + "\"hblimit\":1000, \"interval\":10, \"rate\":90 }}]");

        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"tcp_quickstart\", "
            + "\"row\": {\"srcaddr\":\""+phonevip+"\",\"dstaddr\":\"0.0.0.0\", "
            + "\"srcport\":0, \"dstport\":0,\"qs_option\":true,"
            + "\"session_cnt\":1, \"qs_rate\":10000000, \"qs_rtt\":9000} }]");

        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"tcp_quickstart\", "
            + "\"row\": {\"srcaddr\":\"0.0.0.0\",\"dstaddr\":\""+phonevip+"\", "
            + "\"srcport\":0, \"dstport\":0,\"qs_option\":true,"
            + "\"session_cnt\":1, \"qs_rate\":10000000, \"qs_rtt\":9000} }]");


        // last is 0 here, and cleanOVSDB deletes on last equal to 0.
        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"p_anchor_gen_reply\", "
            + "\"row\":{\"ptr_to_elem\":0,\"generation\":0,\"anchornpx\": \""+peerip+"\", "
            + "\"dstnetwork\": \"0.0.0.0\", \"dstprefix\": 32,\"last\":0 } }]"
        );


        // Outside test mode deduplication is off: dedup_opt 0, ramdictsize 0 and dedup_enable
        // false. Test mode switches these to 1, 10 and true; every other field is the same in both
        // branches.
        if(!(SettingsActivity.testMode == true))
            {
                DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"dedup_opts\","
                    +" \"row\":{\"srcaddr\": \""+phonevip+"\" , \"dstaddr\": \"0.0.0.0\", "
                    + "\"protocol\":\"DEDUP\",\"dedup_opt\": 0,\"gen_cnt\":1, "
                    + "\"srcport\":0,\"dstport\":0, \"dscp\":0, \"intf\":\"Logical\"}}]");

                DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"dedup_opts\","
                    +" \"row\":{\"srcaddr\": \"0.0.0.0\" , \"dstaddr\": \""+phonevip+"\", "
                    + "\"protocol\":\"DEDUP\",\"dedup_opt\": 0,\"gen_cnt\":1, "
                    + "\"srcport\":0,\"dstport\":0, \"dscp\":0, \"intf\":\"Logical\"}}]");

                // rounds 0 is the key storeServiceStatus and cleanOVSDB use to find this row;
                // servicestatus starts at 0.
                DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"proxyopts\", "
                    + "\"row\":{\"debug\":0,\"rounds\":0,\"sw_times\":0,\"sw_sleep\":1000,"
                    + "\"sw_buffergoal\":0,\"nethang\":0,\"peer_snd_rcv\":0,\"noqs\":0,"
                    + "\"ramdictsize\":0,\"disvrrpchk\":0,\"tracelvl\":0,"
                    + "\"deduptmr\":0,\"intfrmtmr\":0,\"halfclosedto\":0,"
                    + "\"peerloss_dropflows\":false,\"threadm\":0,\"dedup_enable\":false,"
                    + "\"div_recv\":0,\"div_send\":0,\"time_wait\":0,\"flowtimeout\":0,"
                    + "\"bufsz\":0,\"flow_rcv\":0,\"flow_snd\":0,"
                    + "\"spoof_snd\":0,\"anchor_tmr\":0,\"proxytype\":\"HUB\",\"servicestatus\":0}}]");
                }
        else
            {
                DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"dedup_opts\","
                    +" \"row\":{\"srcaddr\": \""+phonevip+"\" , \"dstaddr\": \"0.0.0.0\", "
                    + "\"protocol\":\"DEDUP\",\"dedup_opt\": 1,\"gen_cnt\":1, "
                    + "\"srcport\":0,\"dstport\":0, \"dscp\":0, \"intf\":\"Logical\"}}]");

                DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"dedup_opts\","
                    +" \"row\":{\"srcaddr\": \"0.0.0.0\" , \"dstaddr\": \""+phonevip+"\", "
                    + "\"protocol\":\"DEDUP\",\"dedup_opt\": 1,\"gen_cnt\":1, "
                    + "\"srcport\":0,\"dstport\":0, \"dscp\":0, \"intf\":\"Logical\"}}]");


                DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"insert\", \"table\":\"proxyopts\", "
                    + "\"row\":{\"debug\":0,\"rounds\":0,\"sw_times\":0,\"sw_sleep\":1000,"
                    + "\"sw_buffergoal\":0,\"nethang\":0,\"peer_snd_rcv\":0,\"noqs\":0,"
                    + "\"ramdictsize\":10,\"disvrrpchk\":0,\"tracelvl\":0,"
                    + "\"deduptmr\":0,\"intfrmtmr\":0,\"halfclosedto\":0,"
                    + "\"peerloss_dropflows\":false,\"threadm\":0,\"dedup_enable\":true,"
                    + "\"div_recv\":0,\"div_send\":0,\"time_wait\":0,\"flowtimeout\":0,"
                    + "\"bufsz\":0,\"flow_rcv\":0,\"flow_snd\":0,"
                    + "\"spoof_snd\":0,\"anchor_tmr\":0,\"proxytype\":\"HUB\",\"servicestatus\":0}}]");
                }


        // Inserted last, into the adaraWan database, with vpnprefix 32, the key that storeVpnIP,
        // storeServiceStatus and cleanOVSDB match.
        DroidProxyJNILib.execOVSDBClient("[\"adaraWan\",{\"op\":\"insert\", \"table\":\"mobile_proxy\", "
            + "\"row\":{\"vpnip\": \""+phonevip+"\" , \"vpnprefix\": 32 ,\"servicestatus\": 0 }}]");


        return(1);
        }



    /**
     * Deletes match on values rather than row ids, so each removes every row holding those values,
     * including rows not inserted by provisionOVSDB. Always returns 1.
     */
    public static int cleanOVSDB()
    {


        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"delete\", \"table\":\"peer_opts\", "
                + "\"where\":[[\"port\", \"==\", 7704]]}]");

        // srcport 0 covers both quickstart rows; the same test on dedup_opts covers both dedup
        // rows.
        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"delete\", \"table\":\"tcp_quickstart\", "
                +  "\"where\":[[\"srcport\", \"==\", 0]]}]");

        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"delete\", \"table\":\"p_anchor_gen_reply\", "
                + "\"where\":[[\"last\", \"==\", 0]]}]");

        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"delete\", \"table\":\"dedup_opts\", "
                + "\"where\":[[\"srcport\", \"==\", 0]]}]");

        DroidProxyJNILib.execOVSDBClient("[\"adaraWan\",{\"op\":\"delete\", \"table\":\"mobile_proxy\","
                +  " \"where\":[[\"vpnprefix\", \"==\", 32]] }]");

        DroidProxyJNILib.execOVSDBClient("[\"vWan\",{\"op\":\"delete\", \"table\":\"proxyopts\", "
                + "\"where\":[[\"rounds\", \"==\", 0]]}]");


        return(1);
    }


}
