// Stand-in for the expansion-file download library: the download's progress in bytes.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
}
