/*
 * Builds the remote URL and the local file path for one logo file name, using the server domain
 * from the constructor and the name from setLogoName.
 */
package com.fenletor.layout.queueclient.model;

import android.util.Log;

import com.fenletor.layout.queueclient.QueueClient;

import java.io.File;

public class LogoImageDAO {

    private static final String TAG                     = LogoImageDAO.class.getSimpleName();

    String logo_name;
    String serverDomain;

    public LogoImageDAO(String serverDomain){
        this.serverDomain = serverDomain;
    }

    public String getLogoURI(){
        String url = (serverDomain + QueueConfig.getInstance().getRemoteImagesFolder() + File.separator + logo_name);
        if(!url.startsWith("http://") && !url.startsWith("https://")){
            url = "http://" + url;
        }
        Log.d(TAG, url);
        return url;
    }

    public String getLogoLocalPath(){
        return QueueClient.LOCAL_PROJECT_DIR + File.separator + logo_name;
    }

    public void setLogoName(String logo_name){
        this.logo_name = logo_name;
    }

}
