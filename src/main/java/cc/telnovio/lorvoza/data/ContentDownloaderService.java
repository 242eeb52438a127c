package cc.telnovio.lorvoza.data;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file download service. It makes no key: the downloader checks the licence.
 */
public class ContentDownloaderService extends DownloaderService {
}
