/*
 * Lists the recordings in the audio directory in a ListView. onCreate builds the views and an
 * adapter over the shared audioFiles list, then sets recordDir and starts loadFileList.
 * loadFileList runs scanAudioFiles in the background and hands the result back on the main thread.
 * showFiles refills audioFiles in place and notifies the adapter, so the adapter must keep the
 * list object it was given in initViews. Each entry's name, time and duration are parsed from file
 * names of the form id&&time@@duration.wav.
 */
package cn.dalbenor.ala.activity.record_audio;

import base.BaseActivity;

import adapter.AudioListAdapter;

import app.StoragePaths;

import model.AudioFile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.widget.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activity_audioList extends BaseActivity {
    ActionBar actionBar;
    ListView listView;
    AudioListAdapter adapter;

    String recordDir = "";

    /**
     * Shared with the adapter. It is cleared and refilled, never replaced, so the adapter sees the
     * new contents after notifyDataSetChanged.
     */
    List audioFiles = new ArrayList();

    Context context = this;

//METHODS
    void initViews() {
        actionBar = findViewById(R.id.actionbar);
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setRightGongOrVisibility(View.GONE);
        actionBar.setLeftImage(R.drawable.icon_back);
        actionBar.setTitle(mContext.getResources().getString(R.string.LabelAudios));
        actionBar.setLeftLayoutListenner(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        listView = findViewById(R.id.listView);
        adapter = new AudioListAdapter(audioFiles, mContext);
        listView.setAdapter(adapter);
    }

    void loadFileList() {
        // doInBackground and onPostExecute only delegate, so the scan runs off the main thread
        // while the dialog and list updates run on it.
        new AsyncTask() {
            ProgressDialog progressDialog;

            protected java.util.List loadFilesInBackground(Integer... integers) {
                return scanAudioFiles(recordDir);
            }

            protected void showFiles(List result) {
                progressDialog.dismiss();
                super.onPostExecute(audioFiles);
                // Clearing first means a reload does not duplicate entries.
                audioFiles.clear();
                audioFiles.addAll(result);
                adapter.notifyDataSetChanged();
            }

            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(Activity_audioList.this, "", "Loading file list");
                super.onPreExecute();
            }

            protected void onPostExecute(Object o) {
                showFiles((java.util.List) o);
            }

            protected Object doInBackground(Object[] objects) {
                return loadFilesInBackground((Integer[]) objects);
            }
        }.execute(new Integer[]{0});
    }

    List scanAudioFiles(String fileDir) {
        List fileList = new ArrayList();
        File file = new File(fileDir);
        // listFiles returns null when the path is missing or is not a directory, and the method
        // then returns an empty list.
        if (file.listFiles() != null) {
            File []tempList = file.listFiles();

            for (int i=0;i<tempList.length;i++){
                // Fixed defaults, kept for files whose path lacks either marker.
                String createTime = "2015-5-7";
                String duration = "9:14";
                String path = tempList[i].getPath();
                String fileName = tempList[i].getName();

                // For a path ending in "/123&&X@@1:5.wav", the name becomes "123.wav", createTime
                // "X" and duration "1:5". The name runs from after the last slash to the first
                // "&&".
                if (path.contains("&&")&&path.contains("@@")){
                    fileName = path.substring(path.lastIndexOf("/")+1,path.indexOf("&&"));
                    fileName = fileName+".wav";
                    createTime = path.substring(path.indexOf("&&")+2,path.indexOf("@@"));
                    duration = path.substring(path.indexOf("@@")+2,path.indexOf(".wav"));
                }
                fileList.add(new AudioFile(createTime,path,fileName,duration));
            }
        }
        return fileList;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audiolist);
        this.initViews();

        // recordDir must be set before loadFileList, because the background scan reads it.
        recordDir = StoragePaths.getAudioDir();
        this.loadFileList();
    }

}
