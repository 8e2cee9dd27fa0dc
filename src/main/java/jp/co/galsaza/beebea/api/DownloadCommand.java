/*
 * Action names that DownloadService broadcasts to report whether a template download is needed,
 * finished or failed.
 */
package jp.co.galsaza.beebea.api;

public class DownloadCommand {
	public static final String CMD_IS_NEED_DOWNLOAD = "jp.co.galsaza.beebea.is_need_download";
	public static final String CMD_DOWNLOAD_DONE = "jp.co.galsaza.beebea.download_done";
	public static final String CMD_GET_TEMPLATE_ERROR = "jp.co.galsaza.beebea.get_template_error";
}
