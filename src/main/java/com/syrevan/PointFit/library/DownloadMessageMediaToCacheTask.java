/*
 * Downloads one message's media (a JPEG image, MP4 video or PDF, or a JPEG thumbnail) from a
 * remote server into a folder on external storage on a background thread, then updates the
 * caller's views on the UI thread. doInBackground builds the remote URL and the local file names
 * from the item's media and type, and does nothing more if the final file already exists.
 * Otherwise it streams into an extension-less part file, resuming from that file's current length
 * through getRemote, and renames the part file to the final name once a stream was obtained.
 * onPostExecute either shows the thumbnail file with Picasso or turns the download button into a
 * play icon and hides the progress bar. setThumbnail and setImageViewStartDownload must be called
 * before execute, because those fields are read in both phases.
 */
package com.syrevan.PointFit.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymNotificationDetails;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The fields are filled by the constructor and setters on the calling thread, then read by
 * doInBackground and onPostExecute.
 */
public class DownloadMessageMediaToCacheTask extends AsyncTask<Void,Void,Void> {

        ImageView itemImageViewMensagem;
        /**
         * Copied from item.mediaType. The code maps 1 to .jpg, 2 to .mp4 and 3 to .pdf.
         */
        Integer type;
        /**
         * partFile is the extension-less download target, and its length is the resume offset.
         * finalFile is the renamed result that onPostExecute loads.
         */
        File partFile = null;
        File finalFile = null;
        /**
         * When true, it selects the thumbs URL, the Thumbs folder, a .jpg name and the Picasso
         * branch after the download.
         */
        Boolean thumbnail = false;
        ImageButton imageViewStartDownload;
        VirtualGymNotificationDetails.NotificationDetails item;
        Context context;
        ProgressBar progressBar;
        /**
         * Only checked for null, to decide whether the completion log line is written.
         */
        Integer position;

        /**
         * Reads item.mediaType immediately, so item must be non-null here.
         */
        public DownloadMessageMediaToCacheTask(Integer position, ProgressBar progressBar, ImageView itemImageViewMensagem, VirtualGymNotificationDetails.NotificationDetails item, Context context){
            this.itemImageViewMensagem = itemImageViewMensagem;
            this.type = item.mediaType;
            this.item = item;
            this.context = context;
            this.progressBar = progressBar;
            this.position = position;
        }

        /**
         * Define se é miniatura ou não.
         * @param thumbnail boolean.
         */
        public void setThumbnail(Boolean thumbnail) {
            // Takes effect only if set before execute(), since doInBackground reads it to build
            // the URL and path.
            this.thumbnail = thumbnail;
        }

        /**
         * Define ImageButton.
         * @param imageViewStartDownload ImageButton.
         */
        public void setImageViewStartDownload(ImageButton imageViewStartDownload) {
            this.imageViewStartDownload = imageViewStartDownload;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!thumbnail) {
                Log.d("TESTE2", "Comecei download da menssagem " + item.mensagem);
            }
            // Example: with thumbnail set and media "abc", the URL becomes the thumbs base
            // followed by "abc.jpg". A full video becomes the messages base followed by "abc.mp4".
            StringBuilder url = new StringBuilder("");
            if(thumbnail){
                url.append("");
                url.append(ConstantsNew.AMAZON_USER_IMAGES_URL_MESSAGES_SERVER_THUMB);
                url.append(item.media);
                url.append(".jpg");
            }else{
                url.append(ConstantsNew.AMAZON_USER_IMAGES_URL_MESSAGEES);
                if(type == 1){
                    url.append(item.media);
                    url.append(".jpg");
                }else if(type == 2){
                    url.append(item.media);
                    url.append(".mp4");
                }else if(type == 3){
                    url.append(item.media);
                    url.append(".pdf");
                }
            }

            // The default final name is .mp4. Type 1 or any thumbnail gives .jpg, and type 3
            // without thumbnail gives .pdf. For media "abc" and type 3, the part file is "abc" and
            // the final file is "abc.pdf".
            String fileName = item.media;
            String fileNameFinal = item.media+".mp4";
            if (type == 1 || thumbnail) {
                fileName = item.media;
                fileNameFinal = item.media+".jpg";
            } else if(type == 3){
                fileName = item.media;
                fileNameFinal = item.media+".pdf";
            }

            // Thumbnails live in a Thumbs subfolder, so a thumbnail "abc.jpg" and a full image
            // "abc.jpg" do not overwrite each other.
            File mediaDir = new File(Environment.getExternalStorageDirectory(), "OnVirtualGym - PointFit/MessageMedia");
            if(thumbnail) {
                mediaDir = new File(Environment.getExternalStorageDirectory(), "OnVirtualGym - PointFit/MessageMedia/Thumbs");
            }
            // Creates any missing parent folders. The boolean result is not used.
            mediaDir.mkdirs();
            finalFile = new File(mediaDir, fileNameFinal);
            // An existing final file counts as cached, so no network call is made and
            // onPostExecute uses that file directly.
            if (!finalFile.exists()) {
                partFile = new File(mediaDir, fileName);
                InputStream input = null;
                FileOutputStream output = null;
                try {
                    URL urlMedia = new URL(String.valueOf(url));
                    URLConnection connection = urlMedia.openConnection();
                    // Opening this first connection only reads the length. URLConnection reports
                    // -1 when the length is unknown.
                    Integer fileLength = connection.getContentLength();

                    // Missing thumbnail: fall back to the default one
                    if(connection.getContentLength() == 0 && thumbnail){
                        // Only a reported length of exactly 0 triggers the fallback. An unknown
                        // length (-1) keeps the original URL.
                        url = new StringBuilder("");
                        url.append(ConstantsNew.AMAZON_USER_IMAGES_URL_MESSAGES_SERVER_THUMB);
                        url.append(0);
                        url.append(".jpg");
                    }
                    // Releases the probe connection before the second request is opened.
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                    // The first connection is already connected, so a new one is needed for the ranged request
                    urlMedia = new URL(String.valueOf(url));
                    connection = urlMedia.openConnection();
                    // The offset is the part file's current size: 0 for a fresh download asks for
                    // "bytes=0-", and 4096 resumes with "bytes=4096-".
                    input = getRemote(connection, partFile.length());
                    // Appending keeps bytes saved by an earlier interrupted run. An empty part
                    // file is opened fresh instead.
                    if (partFile.length() > 0) {
                        output = new FileOutputStream(partFile, true);
                    } else
                        output = new FileOutputStream(partFile);

                    byte[] buffer = new byte[1024];
                    int len;
                    // When getRemote failed and returned null, nothing is written and the
                    // partial file is not renamed to the final name.
                    if (input != null) {
                        // read returns -1 at end of stream, which ends the loop.
                        while ((len = input.read(buffer)) > 0) {
                            output.write(buffer, 0, len);
                            double percentage = ((double) partFile.length() / (double) fileLength) * 100;
                        }
                    }
                    // Closes the part file before the rename below, so the final name only appears
                    // on a fully written file.
                    output.close();

                    finalFile = new File(mediaDir,fileNameFinal);
                    if (input != null) {
                        // The rename to the final name is what the existence check above treats as
                        // a finished download.
                        Boolean bool = partFile.renameTo(finalFile);
                    }
                } catch (MalformedURLException e) {
                    Log.d("TESTE2","Acabei a meio o download da menssagem "+item.mensagem);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d("TESTE2","Acabei a meio o download da menssagem "+item.mensagem);
                    e.printStackTrace();
                } finally {
                    // Each stream is closed in its own try, so a failure closing input still lets
                    // output be closed.
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {}
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException ignored) {}
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground returns.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (thumbnail) {
                // Loads whatever is at finalFile's path. If the download failed, that file may not
                // exist.
                Picasso.get().load(finalFile).into(itemImageViewMensagem);
            } else {
                if(imageViewStartDownload != null) {
                    imageViewStartDownload.setImageResource(R.drawable.play);
                }
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if(position!=null){
                    Log.d("TESTE2","Acabei download da menssagem "+item.mensagem);
                }
            }
        }

        /**
         * Returns the response stream for a byte-range request starting at downloadedLength, or
         * null if connecting or reading fails.
         */
        private InputStream getRemote(URLConnection connection, long downloadedLength) {
            InputStream input = null;
            try {
                // The header must be set before connect(). After connecting, request properties
                // can no longer be changed.
                connection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
                connection.connect();
                input = connection.getInputStream();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return input;
        }
    }
