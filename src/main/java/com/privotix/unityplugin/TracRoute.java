/*
 * Performs a traceroute by running the system ping with a rising TTL, one AsyncTask per hop, and
 * reports each hop to a Unity game object. StartTrac cancels any earlier run and starts at TTL 1.
 * Each task pings, parses the answering hop's address and times into a TracerouteContainer, sends
 * it as OnTraceRtInfo and stores it in the shared traces list. onPostExecute then launches the
 * next hop, or, once the hop equals the destination parsed from the TTL 1 output, reruns once at
 * the maximum TTL and sends OnTraceFinished. The trace list, task list and stop flag are static,
 * while ttl and ipToPing belong to the instance.
 */
package com.privotix.unityplugin;

import android.os.AsyncTask;

import com.weltara.sdk.Utile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TracRoute {


    private static String TAG = "TracRoute";
    /**
     * UnityMessageObj starts empty, so no message reaches Unity until the caller assigns a game
     * object name.
     */
    public TracRoute(){
        MAX_TTL=30;
        UnityMessageObj="";
        ttl = 1;
    }
    private final static String PING = "PING";
    private final static String FROM_PING = "From";
    private final static String SMALL_FROM_PING = "from";
    private final static String ICMP_SEQ = "icmp_seq";
    private final static String TIME_PING = "time=";
    private final static String UNREACHABLE_PING = "100%";
    private final static String EXCEED_PING = "exceed";
    private final static String PARENTHESE_OPEN_PING = "(";
    private final static String PARENTHESE_CLOSE_PING = ")";

    private final int MAX_TTL;
    public  String UnityMessageObj;
    /**
     * Synchronized because hops are added on each task's background thread while onPostExecute and
     * StopTrac read or clear the list.
     */
    private static List<TracerouteContainer> traces = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the running tasks so StopTrac can cancel them, and each task removes itself after
     * onPostExecute has handled its result.
     */
    private static List<ExecuteTracerouteAsyncTask> listTask = new ArrayList<>();
    //Traceroute start at 1
    private int ttl;
    private String ipToPing;
    /**
     * Static, so StopTrac on any instance keeps every running chain from launching its next hop.
     */
    private static boolean isStopAllTask = false;
    public void StartTrac(String currentHost, int maxTtl) {
            // Stopping first ends any chain that is still running, and the flag is then cleared so
            // the new chain may relaunch itself.
            StopTrac(true);
            isStopAllTask = false;
            ttl = 1;
            ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl, currentHost);
            try {
                // The task is tracked only if execute succeeds, and a task whose execute throws is
                // marked stopped, so the trace never starts.
                task.execute();
                listTask.add(task);
            }
            catch (Throwable ex) {
                task.stopTask(true);
            }
        }

        public void StopTrac(boolean mayInterrupt) {
            // The flag is set before cancelling so a task whose onPostExecute still runs will not
            // start another hop.
            isStopAllTask = true;
            for(int i = 0; i<listTask.size(); i++)
            {
                listTask.get(i).stopTask(mayInterrupt);
            }
            listTask.clear();
            // Old hops are cleared so the next run's end check looks only at its own hops.
            traces.clear();

    }
    private void showResultInLog() {
        UnityHelper.SafeUnitySendMessage(UnityMessageObj, "OnTraceFinished", "");
     }


    private class ExecuteTracerouteAsyncTask extends AsyncTask<Void, Void, String> {
        private int maxTtl;
        private String url;
        private boolean isTaskStop=false;

        public ExecuteTracerouteAsyncTask(int maxTtl, String url){
            this.maxTtl = maxTtl;
            this.url = url;
        }
        @Override
        protected String doInBackground(Void... params) {
            String pingResult = "";
            try{
                pingResult = launchPing(url);
                // The hop number is the instance's ttl, which is the value the ping just used,
                // because ttl changes only in onPostExecute.
                TracerouteContainer container = new TracerouteContainer(ttl, parseIpFromPing(pingResult), parseTimeFromPing(pingResult));
                String containerStr = container.toString();
                UnityHelper.SafeUnitySendMessage(UnityMessageObj, "OnTraceRtInfo", containerStr);
                traces.add(container);
            } catch(Throwable t) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "doInBackground, Throwable: " + t.toString());
                }
                // If launchPing threw, pingResult stays empty, so onPostExecute does nothing
                // further and this OnTraceFinished ends the run.
                UnityHelper.SafeUnitySendMessage(UnityMessageObj, "OnTraceRtInfo", "Exception: "+t.toString());
                showResultInLog();
            }
            return pingResult;
        }

        /**
         * Launch a ping with the current ttl to reach the next hop
         * @param url
         * @return The return of the ping shell exec
         * @throws IOException
         */
        private String launchPing(String url) throws IOException{
            Process p=null ;
            long entry = System.nanoTime(); //time before ping start
            // A host that is empty or starts with '-' is rejected so it cannot be read as a ping
            // option, and the command goes to exec as an argument array with no shell.
            String host = (url == null) ? "" : url.trim();
            if (host.isEmpty() || host.startsWith("-"))
                throw new IllegalArgumentException("Invalid host: " + url);
            String[] cmd = { "ping", "-c", "3", "-t", String.valueOf(ttl), host };
            p= Runtime.getRuntime().exec(cmd);

            InputStreamReader reader = new InputStreamReader(p.getInputStream());
            BufferedReader in = new BufferedReader(reader);

            StringBuilder output = new StringBuilder();

            String str;
            //for each line
            while ((str = in.readLine()) != null) {
                output.append(str);
                // Lines from an intermediate hop ('From ...') carry no time=, so the time elapsed
                // since before the ping started is appended in the same form, e.g. ' time=42.5 '
                // after 42.5 ms, and parseTimeFromPing finds it there. This figure includes the
                // process start-up.
                if ((str.contains(FROM_PING) || str.contains(SMALL_FROM_PING)) &&
                    !str.contains(TIME_PING)) {
                    long exit = System.nanoTime();
                    float rt = (exit - entry) / 1000000f;
                    output.append(" ");
                    output.append(TIME_PING);
                    output.append(rt);
                    output.append(" ");
                }
                // readLine strips line ends, and restoring them lets parseIpFromPing cut its
                // address at the first newline.
                output.append("\n");
            }
            try {
                in.close();
            } catch(Throwable t) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "launchPing, close BufferedReader Throwable: " + t.toString());
                }
            }
            try {
                reader.close();
            } catch(Throwable t) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "launchPing, destroy InputStreamReader Throwable: " + t.toString());
                }
            }
            if(p != null){
                try {
                    p.destroy();
                } catch(Throwable t) {
                    if(Utile.isDebug()) {
                        Utile.LogError(TAG, "launchPing, destroy process Throwable: " + t.toString());
                    }
                }
            }

            String result = output.toString();
            // Output with no lines is treated as a failure and reaches the catch in
            // doInBackground.
            if(result.equals("") || result.isEmpty())
                throw new IllegalArgumentException();

            // Only the TTL 1 run records the destination address, which it takes from the 'PING
            // host (ip)' header line.
            if(ttl==1)
                ipToPing = parseIpToPingFromPing(result);
            return result;
        }

        public void stopTask(boolean mayInterrupt){
            super.cancel(mayInterrupt);
            isTaskStop = true;

        }

        /**
         * On post execute, relaunch the ping with the next ttl until the target ip is reached
         * @param pingResult
         */
        @Override
        protected void onPostExecute(String pingResult) {
            // An empty result means the ping failed, and the run then ends without a further hop.
            if (pingResult != null && !pingResult.isEmpty())
            {
                if (traces.size() == 0){
                    return;
                }
                // The run is complete when the newest hop's address equals the destination that
                // was parsed from the first ping.
                int currentTraceSize = traces.size() - 1;
                //We've reached the end
                if(traces.get(currentTraceSize).getIp().equals(ipToPing)){
                    // When the target is reached before maxTtl, ttl jumps to maxTtl, the hop is
                    // dropped and one more ping runs. For example, with maxTtl 30 and the target
                    // at hop 7, the hop 7 entry is replaced by one numbered 30, and that task's
                    // check then sees ttl equal to maxTtl and finishes.
                    if(ttl < maxTtl){
                        ttl = maxTtl;
                        //Remove the last trace and relaunch with the max ttl
                        traces.remove(currentTraceSize);
                        if(!isTaskStop&&!isStopAllTask) {
                            ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl, url);
                            try {
                                task.execute();
                                listTask.add(task);
                            }catch (Throwable ex){
                                task.stopTask(true);
                            }
                        }
                    } else{
                        showResultInLog();
                    }
                }
                else if(ttl < maxTtl){
                    // The target is not yet reached, so the ping runs one hop further, until ttl
                    // hits maxTtl and the run finishes instead.
                    ttl++;
                    if(!isTaskStop&&!isStopAllTask) {
                        ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(maxTtl, url);
                        try {
                            task.execute();
                            listTask.add(task);
                        }catch (Throwable ex){
                            task.stopTask(true);
                        }
                    }
                } else{
                    showResultInLog();
                }
                super.onPostExecute(pingResult);
                // This task is finished, so it is flagged stopped and dropped from the tracked
                // list.
                stopTask(true);
                listTask.remove(this);
            }
        }

    }

    /**
     * Parse the ping result to know the ip address of the answering hop
     * From {ip address} icmp_seq = {int}
     * @param pingRet
     * @return
     */
    private static String parseIpFromPing(String pingRet) {
        String ip = "";
        try{
            // Lowercasing lets one search for 'from' match both 'From' and 'from', and only the
            // first occurrence is used. The +5 skips 'from' and its following space.
            String ret = pingRet.toLowerCase();
            // From word with small character
            if (ret.contains(SMALL_FROM_PING)) {
                ip = ret.substring(ret.indexOf(SMALL_FROM_PING) + 5);

                int p1 = 0;
                int p2 = 0;
                //Redirect Host(New addr: 169.254.1.1)\nFrom 192.168.43.1 (192.168.43.1) icmp_seq=1 Redirect
                //(New nexthop: 169.254.1.1)\nFrom 192.168.43.1 (192.168.43.1) icmp_seq=1 Redirect Host(New
                //addr: 169.254.1.1)\nFrom 192.168.43.1 (192.168.43.1) icmp_seq=1 Redirect Host(New addr: 169.254.1.1)
                //WiFi -> "From 192.168.0.254 icmp_seq=1 Redirection Host(new addr: 0.0.0.0)"
                if(ip.indexOf(PARENTHESE_OPEN_PING) == ip.indexOf(" ") + 1){
                    //Address in parentheses right after the first word: get the characters between them
                    p1 = ip.indexOf(PARENTHESE_OPEN_PING);
                    p2 = ip.indexOf(PARENTHESE_CLOSE_PING);
                    ip = ip.substring(p1+1,p2);
                } else{
                    //No parentheses after the first word: the ip ends at a ":" in that word or at its space
                    int index=ip.indexOf("\n");
                    String sub=ip.substring(0,index);
                    if(sub.split(" ")[0].contains(":")){
                        int index1=sub.indexOf(":");
                        sub=sub.substring(0,index1);
                    }else{
                        int index2=sub.indexOf(" ");
                        sub=sub.substring(0,index2);
                    }
                    ip = sub;
                }
            }
        } catch (Throwable t){
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "parseIpFromPing, Throwable: " + t.toString());
            }
        }
        return ip;
    }

    private static String parseIpToPingFromPing(String pingRet) {
        String ipToPing = "";
        try{

            if (pingRet.contains(PING)) {
                //PING(PING 192.168.0.254 (192.168.0.254) 56(84) bytes of data.)
                ipToPing = pingRet.substring(pingRet.indexOf(PARENTHESE_OPEN_PING) + 1, pingRet.indexOf(PARENTHESE_CLOSE_PING));
            }
        } catch (Throwable t){
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "parseIpToPingFromPing, Throwable: " + t.toString());
            }
        }
        return ipToPing;
    }

    /**
     * Retrieve the rt times of ping requests in text
     * (time=33.6 ms)
     * @param pingRet
     * @return
     */
    private static ArrayList<String> parseTimeFromPing(String pingRet) {
        ArrayList<String> listTime = new ArrayList<>();
        String part = pingRet;
        try{
            // Each pass skips 'time=' (5 characters), takes the text up to the next space as one
            // value and continues after it, so 'time=33.6 ms' yields '33.6'. A value with no space
            // after it makes substring throw, which ends the loop with the values found so far.
            while(part.indexOf(TIME_PING)>=0){
                int index = (part.indexOf(TIME_PING) + 5);
                String time = part.substring(index);
                int index2 = time.indexOf(" ");
                part = time.substring(index2+1);
                time = time.substring(0,index2);
                listTime.add(time);
            }

        } catch (Throwable t){
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "parseTimeFromPing, Throwable: " + t.toString());
            }
        }

        return listTime;
    }
}
