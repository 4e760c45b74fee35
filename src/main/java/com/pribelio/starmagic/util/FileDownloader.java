/*
 * Copies the body of a URL response into a local file in 1 KB chunks, printing the running byte
 * count after each chunk. The status starts at 0 and becomes 1 only after the whole stream has
 * been read and written; any error leaves it at 0, and the finally block closes whichever streams
 * were opened.
 */
package com.pribelio.starmagic.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader{
    //return 1 means success,otherwise fail
    public static int downloadFile(String url,String filepath){
        InputStream input = null;
        OutputStream output = null;
        int downloadStatus = 0;
        try{
            URL urlObj = new URL(url);
            URLConnection urlCon = urlObj.openConnection();
            input = urlCon.getInputStream();
            // The output file is opened only after the connection's input stream is obtained, so a
            // failed connection creates no file.
            output = new FileOutputStream(filepath);
            byte[] buffer = new byte[1024];
            int len = 0;
            int bytesum=0;
            while ( (len = input.read(buffer)) != -1) {
                bytesum+=len;
                System.out.println("bytesum length:"+ bytesum);
                output.write(buffer, 0, len);
            }
            downloadStatus = 1;
        }catch(MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            if(input != null){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(output != null){
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return downloadStatus;
    }
}
