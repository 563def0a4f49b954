/*
 * Maps file names to MIME types and list icons through one static table keyed by lower-case
 * extension, where each row holds a MIME type and four drawable resource ids, one per icon column.
 * The instance methods pick a per-source cache map and look the extension up in it. On a miss they
 * resolve a resource id from the table (or, for Box, by resource name) and load it through the
 * Context held by the instance. All caches are static, so every ImageHelper shares loaded
 * drawables, and only lookups that find a positive id are stored. File lookups that find nothing
 * fall back to the unknown icon, while the per-source file lookup for an unhandled source and the
 * source-logo lookup can return null.
 */
package com.privilor.ooreader.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.privilor.ooreader.R;
import com.privilor.ooreader.model.Item;

import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

/**
 * Each instance keeps only the Context used to load drawables; the table and every cache are
 * static, so creating several helpers duplicates neither.
 */
public class ImageHelper
{

	/**
	 * One row of the extension table: a MIME type plus resource ids for the column used by any
	 * source other than Dropbox, Google Drive and OneDrive, then one column each for those three.
	 * Box has no column because Box icons are found by resource name instead.
	 */
	private static class Values
		{
			private String typeMime = null;
			/**
			 * Each id is read by getImageDrawable, which loads it only when it is greater than
			 * zero; zero, the field default, leads to the unknown fallback.
			 */
			private int drawableOOReader = 0;
			private int drawableDropbox = 0;
			private int drawableGoogleDrive = 0;
			private int drawableOneDrive = 0;

			/**
			 * Private, so rows are only built inside this class, all of them in the static table
			 * initializer below.
			 */
			private Values(String typeMime, int drawableOOReader, int drawableDropbox, int drawableGoogleDrive, int drawableOneDrive)
			{
				this.typeMime = typeMime;
				this.drawableOOReader = drawableOOReader;
				this.drawableDropbox = drawableDropbox;
				this.drawableGoogleDrive = drawableGoogleDrive;
				this.drawableOneDrive = drawableOneDrive;
			}

		}
	/**
	 * Filled once, when the class loads, by the instance initializer of an anonymous HashMap
	 * subclass. Keys must be lower case and carry no dot, because both lookups lower-case the text
	 * returned by FilenameUtils.getExtension before calling get: "Budget.XLSX" gives "XLSX", then
	 * "xlsx", which finds the spreadsheetml row. When a key is put twice, the later put replaces
	 * the earlier row.
	 */
	private static final HashMap<String, Values> fileAttributs = new HashMap<String, Values>()
	{
		{
			// "fld" is not a real file type: getFolderIcon asks for "folder.fld", so folders go
			// through the same lookup. Its first column is the unknown id, so for the default
			// source the folder icon looks like an unmatched file but is cached under "fld".
			put("fld", new Values("", R.drawable.unknown, R.drawable.page_white_folder, R.drawable.quantum_ic_folder_grey600_48, R.drawable.od_listview_folder_blue));
			// The ODF text variants share the writer icons in the three cloud columns and differ
			// only in MIME type and, for the template, in the first-column icon.
			put("odt", new Values("application/vnd.oasis.opendocument.text", R.drawable.oo_writer, R.drawable.page_white_word, R.drawable.quantum_ic_odt_googblue_24,
					R.drawable.od_odt));
			put("ott", new Values("application/vnd.oasis.opendocument.text-template", R.drawable.oo_writer_t, R.drawable.page_white_word, R.drawable.quantum_ic_odt_googblue_24,
					R.drawable.od_odt));
			put("oth", new Values("application/vnd.oasis.opendocument.text-web", R.drawable.oo_writer, R.drawable.page_white_word, R.drawable.quantum_ic_odt_googblue_24,
					R.drawable.od_odt));
			put("odm", new Values("application/vnd.oasis.opendocument.text-master", R.drawable.oo_writer, R.drawable.page_white_word, R.drawable.quantum_ic_odt_googblue_24,
					R.drawable.od_odt));
			put("odp", new Values("application/vnd.oasis.opendocument.presentation", R.drawable.oo_impress, R.drawable.page_white_powerpoint, R.drawable.quantum_ic_odp_googblue_24,
					R.drawable.od_odp));
			put("otp", new Values("application/vnd.oasis.opendocument.presentation-template", R.drawable.oo_impress_t, R.drawable.page_white_powerpoint, R.drawable.quantum_ic_odp_googblue_24,
					R.drawable.od_odp));
			put("ods", new Values("application/vnd.oasis.opendocument.spreadsheet", R.drawable.oo_calc, R.drawable.page_white_excel, R.drawable.quantum_ic_ods_googblue_24, R.drawable.od_ods));
			put("ots", new Values("application/vnd.oasis.opendocument.spreadsheet-template", R.drawable.oo_calc_t, R.drawable.page_white_excel, R.drawable.quantum_ic_ods_googblue_24,
					R.drawable.od_ods));
			put("odg", new Values("application/vnd.oasis.opendocument.graphic", R.drawable.oo_draw, R.drawable.page_white_paint, R.drawable.ic_type_drawing, R.drawable.od_vector));
			put("otg", new Values("application/vnd.oasis.opendocument.graphic-template", R.drawable.oo_draw_t, R.drawable.page_white_paint, R.drawable.ic_type_drawing, R.drawable.od_vector));
			// The formula row puts the unknown id in the OneDrive column, so OneDrive shows the
			// unknown image for it while still caching it under "odf".
			put("odf", new Values("application/vnd.oasis.opendocument.formula", R.drawable.oo_formula, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));

			// The Sun XML rows use the so_ icons in the first column and generic document,
			// presentation, sheet or drawing types for Google Drive.
			put("sxw", new Values("application/vnd.sun.xml.writer", R.drawable.so_writer, R.drawable.page_white_word, R.drawable.ic_type_doc, R.drawable.od_odt));
			put("stw", new Values("application/vnd.sun.xml.writer.template", R.drawable.so_writer, R.drawable.page_white_word, R.drawable.ic_type_doc, R.drawable.od_odt));
			put("sxg", new Values("application/vnd.sun.xml.writer.global", R.drawable.so_writer, R.drawable.page_white_word, R.drawable.ic_type_doc, R.drawable.od_odt));
			put("sxi", new Values("application/vnd.sun.xml.impress", R.drawable.so_impress, R.drawable.page_white_powerpoint, R.drawable.ic_type_presentation, R.drawable.od_odp));
			put("sti", new Values("application/vnd.sun.xml.impress.template", R.drawable.so_impress, R.drawable.page_white_powerpoint, R.drawable.ic_type_presentation, R.drawable.od_odp));
			put("sxc", new Values("application/vnd.sun.xml.calc", R.drawable.so_calc, R.drawable.page_white_excel, R.drawable.ic_type_sheet, R.drawable.od_ods));
			put("stc", new Values("application/vnd.sun.xml.calc.template", R.drawable.so_calc, R.drawable.page_white_excel, R.drawable.ic_type_sheet, R.drawable.od_ods));
			put("sxd", new Values("application/vnd.sun.xml.draw", R.drawable.so_draw, R.drawable.page_white_paint, R.drawable.ic_type_drawing, R.drawable.od_vector));
			put("std", new Values("application/vnd.sun.xml.draw.template", R.drawable.so_draw, R.drawable.page_white_paint, R.drawable.ic_type_drawing, R.drawable.od_vector));
			// The math formats here and at "smf" reuse the draw icons in the first three columns
			// and the unknown id for OneDrive.
			put("sxm", new Values("application/vnd.sun.xml.math", R.drawable.so_draw, R.drawable.page_white_paint, R.drawable.ic_type_drawing, R.drawable.unknown));

			put("sdw", new Values("application/vnd.stardivision.writer", R.drawable.so_writer, R.drawable.page_white_word, R.drawable.ic_type_doc, R.drawable.od_odt));
			// "stw" is put a second time with the same row as before, so the replacement leaves
			// every lookup unchanged.
			put("stw", new Values("application/vnd.sun.xml.writer.template", R.drawable.so_writer, R.drawable.page_white_word, R.drawable.ic_type_doc, R.drawable.od_odt));
			put("sgl", new Values("application/vnd.stardivision.writer-global", R.drawable.so_writer, R.drawable.page_white_word, R.drawable.ic_type_doc, R.drawable.od_odt));
			put("sdd", new Values("application/vnd.stardivision.impress", R.drawable.so_impress, R.drawable.page_white_powerpoint, R.drawable.ic_type_presentation, R.drawable.od_odp));
			put("sdp", new Values("application/vnd.stardivision.impress-packed", R.drawable.so_impress, R.drawable.page_white_powerpoint, R.drawable.ic_type_presentation, R.drawable.od_odp));
			put("sdc", new Values("application/vnd.stardivision.calc", R.drawable.so_calc, R.drawable.page_white_excel, R.drawable.ic_type_sheet, R.drawable.od_ods));
			put("sda", new Values("application/vnd.stardivision.draw", R.drawable.so_draw, R.drawable.page_white_paint, R.drawable.ic_type_drawing, R.drawable.od_vector));
			put("smf", new Values("application/vnd.stardivision.math", R.drawable.so_draw, R.drawable.page_white_paint, R.drawable.ic_type_drawing, R.drawable.unknown));

			// "doc" and "dot" share one MIME type, so getTypeMime cannot tell them apart; only the
			// OneDrive column gives the template its own icon.
			put("doc", new Values("application/msword", R.drawable.word, R.drawable.page_white_word, R.drawable.ic_type_word, R.drawable.od_docx));
			put("dot", new Values("application/msword", R.drawable.word, R.drawable.page_white_word, R.drawable.ic_type_word, R.drawable.od_dotx));
			put("docx", new Values("application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.word, R.drawable.page_white_word, R.drawable.ic_type_word, R.drawable.od_docx));
			put("dotx", new Values("application/vnd.openxmlformats-officedocument.wordprocessingml.template", R.drawable.word, R.drawable.page_white_word, R.drawable.ic_type_word, R.drawable.od_dotx));
			put("docm", new Values("application/vnd.ms-word.document.macroEnabled.12", R.drawable.word, R.drawable.page_white_word, R.drawable.ic_type_word, R.drawable.od_docx));
			put("dotm", new Values("application/vnd.ms-word.template.macroEnabled.12", R.drawable.word, R.drawable.page_white_word, R.drawable.ic_type_word, R.drawable.od_dotx));

			// The three binary Excel extensions share one MIME type; in the OneDrive column only
			// "xltx" and "xltm" get the template icon.
			put("xls", new Values("application/vnd.ms-excel", R.drawable.excel, R.drawable.page_white_excel, R.drawable.ic_type_excel, R.drawable.od_xlsx));
			put("xlt", new Values("application/vnd.ms-excel", R.drawable.excel, R.drawable.page_white_excel, R.drawable.ic_type_excel, R.drawable.od_xlsx));
			put("xla", new Values("application/vnd.ms-excel", R.drawable.excel, R.drawable.page_white_excel, R.drawable.ic_type_excel, R.drawable.od_xlsx));
			put("xlsx", new Values("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.excel, R.drawable.page_white_excel, R.drawable.ic_type_excel, R.drawable.od_xlsx));
			put("xltx", new Values("application/vnd.openxmlformats-officedocument.spreadsheetml.template", R.drawable.excel, R.drawable.page_white_excel, R.drawable.ic_type_excel, R.drawable.od_xltx));
			put("xlsm", new Values("application/vnd.ms-excel.sheet.macroEnabled.12", R.drawable.excel, R.drawable.page_white_excel, R.drawable.ic_type_excel, R.drawable.od_xlsx));
			put("xltm", new Values("application/vnd.ms-excel.template.macroEnabled.12", R.drawable.excel, R.drawable.page_white_excel, R.drawable.ic_type_excel, R.drawable.od_xltx));
			put("xlam", new Values("application/vnd.ms-excel.addin.macroEnabled.12", R.drawable.excel, R.drawable.page_white_excel, R.drawable.ic_type_excel, R.drawable.od_xlsx));
			put("xlsb", new Values("application/vnd.ms-excel.sheet.binary.macroEnabled.12", R.drawable.excel, R.drawable.page_white_excel, R.drawable.ic_type_excel, R.drawable.od_xlsx));


			// The binary PowerPoint extensions share one MIME type and differ only in the OneDrive
			// icon, template for "pot" and slideshow for "pps".
			put("ppt", new Values("application/vnd.ms-powerpoint", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint, R.drawable.od_pptx));
			put("pot", new Values("application/vnd.ms-powerpoint", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint, R.drawable.od_potx));
			put("pps", new Values("application/vnd.ms-powerpoint", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint, R.drawable.od_ppsx));
			put("ppa", new Values("application/vnd.ms-powerpoint", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint, R.drawable.od_pptx));
			put("pptx", new Values("application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint, R.drawable.od_pptx));
			put("potx", new Values("application/vnd.openxmlformats-officedocument.presentationml.template", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint, R.drawable.od_potx));
			put("ppsx", new Values("application/vnd.openxmlformats-officedocument.presentationml.slideshow", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint,
					R.drawable.od_ppsx));
			put("ppam", new Values("application/vnd.ms-powerpoint.addin.macroEnabled.12", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint,
					R.drawable.od_pptx));
			put("pptm", new Values("application/vnd.ms-powerpoint.presentation.macroEnabled.12", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint,
					R.drawable.od_pptx));
			put("potm", new Values("application/vnd.ms-powerpoint.template.macroEnabled.12", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint,
					R.drawable.od_potx));
			put("ppsm", new Values("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", R.drawable.powerpoint, R.drawable.page_white_powerpoint, R.drawable.ic_type_powerpoint,
					R.drawable.od_pptx));
			// Web and markup rows put the unknown id in the first column, so the default source
			// shows them as unknown while the cloud columns use text icons.
			put("htm", new Values("text/html", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_html));
			put("html", new Values("text/html", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_html));
			put("xsl", new Values("text/xml", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_xml));
			// This "xml" row is replaced by a later put with the same key, so getTypeMime("a.xml")
			// returns "application/xml", not "text/xml".
			put("xml", new Values("text/xml", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_xml));
			put("css", new Values("text/css", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_html));

			// application
			put("xml", new Values("application/xml", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_xml));
			// The two "js" rows differ only in MIME type; the second put wins, so a .js file maps
			// to "application/x-javascript".
			put("js", new Values("application/javascript", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.od_code));
			put("js", new Values("application/x-javascript", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.od_code));

			// web url
			put("url", new Values("text/url", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.od_html));
			// The shortcut extensions share the "text/url" MIME type and use the HTML icon in the
			// OneDrive column.
			put("webloc", new Values("text/url", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.od_html));
			put("website", new Values("text/url", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.od_html));

			// image
			put("bmp", new Values("image/bmp", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			// From here on most rows put the unknown id in the first column; for the default
			// source such files show the unknown icon, but a positive id still means the drawable
			// is loaded once and cached under its own key.
			put("gif", new Values("image/gif", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("jpg", new Values("image/jpeg", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("jpe", new Values("image/jpeg", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("jpeg", new Values("image/jpeg", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("png", new Values("image/png", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("tif", new Values("image/tiff", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("tiff", new Values("image/tiff", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("pnm", new Values("image/x-portable-anymap", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("pbm", new Values("image/x-portable-bitmap", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("pgm", new Values("image/x-portable-graymap", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("xbm", new Values("image/x-xbitmap", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));
			put("xwd", new Values("image/x-xwindowdump", R.drawable.unknown, R.drawable.page_white_picture, R.drawable.ic_type_image, R.drawable.od_photo));

			// text
			put("asc", new Values("text/plain", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_txt));
			// Among the text rows, "rtf" alone has its own first-column icon; "csv" alone has a
			// Google Drive icon other than the generic file one.
			put("txt", new Values("text/plain", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_txt));
			put("rtx", new Values("text/richtext", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_rtf));
			put("rtf", new Values("text/rtf", R.drawable.rtf, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_rtf));
			put("sgm", new Values("text/sgml", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_txt));
			put("sgml", new Values("text/sgml", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_txt));
			put("tsv", new Values("text/tab-separated-values", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_csv));
			put("csv", new Values("text/comma-separated-values", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_csv, R.drawable.od_csv));
			put("vnt", new Values("text/x-vnote", R.drawable.unknown, R.drawable.page_white_text, R.drawable.ic_type_file, R.drawable.od_txt));

			// video
			put("mpg", new Values("video/mpeg", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			// Video rows share the film, video and OneDrive video icons and differ only in MIME
			// type.
			put("mpe", new Values("video/mpeg", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("mpeg", new Values("video/mpeg", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("mp4", new Values("video/mp4", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("mov", new Values("video/quicktime", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("qt", new Values("video/quicktime", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("mxu", new Values("video/vnd.mpegurl", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("avi", new Values("video/x-msvideo", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("movie", new Values("video/x-sgi-movie", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("3gp", new Values("video/3gpp", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("3gpp", new Values("video/3gpp", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));
			put("mkv", new Values("video/x-matroska", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));

			// audio
			put("au", new Values("audio/basic", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			// Audio rows share one icon set; several extensions map to the same MIME type, such as
			// "mp2", "mp3" and "mpga" to "audio/mpeg".
			put("snd", new Values("audio/basic", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("mid", new Values("audio/midi", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("midi", new Values("audio/midi", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("kar", new Values("audio/midi", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("aif", new Values("audio/x-aiff", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("aiff", new Values("audio/x-aiff", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("aifc", new Values("audio/x-aiff", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("mpga", new Values("audio/mpeg", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("mp2", new Values("audio/mpeg", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("mp3", new Values("audio/mpeg", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("m3u", new Values("audio/x-mpegurl", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("m4a", new Values("audio/mp4", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("m4b", new Values("audio/mp4", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("m4r", new Values("audio/mp4", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("ram", new Values("audio/x-pn-realaudio", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("rm", new Values("audio/x-pn-realaudio", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("ra", new Values("audio/x-realaudio", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("wav", new Values("audio/x-wav", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("amr", new Values("audio/3gpp", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("mka", new Values("audio/x-matroska", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("3ga", new Values("audio/3ga", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			put("wma", new Values("audio/x-ms-wma", R.drawable.unknown, R.drawable.page_white_sound, R.drawable.ic_type_audio, R.drawable.od_audio));
			// "wmv" sits among the audio rows but carries a video MIME type and film icons;
			// grouping has no effect, since order only matters when a key repeats.
			put("wmv", new Values("video/x-ms-wmv", R.drawable.unknown, R.drawable.page_white_film, R.drawable.ic_type_video, R.drawable.od_video));

			// pdf
			put("pdf", new Values("application/pdf", R.drawable.unknown, R.drawable.page_white_acrobat, R.drawable.ic_type_pdf, R.drawable.od_pdf));
			// The PostScript extensions use the same icons as "pdf" but keep their own MIME type.
			put("ps", new Values("application/postscript", R.drawable.unknown, R.drawable.page_white_acrobat, R.drawable.ic_type_pdf, R.drawable.od_pdf));
			put("ai", new Values("application/postscript", R.drawable.unknown, R.drawable.page_white_acrobat, R.drawable.ic_type_pdf, R.drawable.od_pdf));
			put("eps", new Values("application/postscript", R.drawable.unknown, R.drawable.page_white_acrobat, R.drawable.ic_type_pdf, R.drawable.od_pdf));

			// These rows put the unknown id in both the first and the OneDrive columns, so only
			// the Dropbox and Google Drive lists show a specific icon.
			put("latex", new Values("application/x-latex", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.unknown));
			put("sh", new Values("application/x-sh", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.unknown));
			put("tex", new Values("application/x-tex", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.unknown));
			put("texi", new Values("application/x-texinfo", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.unknown));
			put("texinfo", new Values("application/x-texinfo", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.unknown));
			put("tcl", new Values("application/x-tcl", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.unknown));

			// In the OneDrive column, "gz", "tgz" and "zip" use the zip icon, while "7z", "dmg"
			// and "tar" use the archive icon.
			put("7z", new Values("application/x-7z-compressed", R.drawable.unknown, R.drawable.page_white_compressed, R.drawable.quantum_ic_drive_archive_black_24, R.drawable.od_archive));
			put("dmg", new Values("application/x-apple-diskimage", R.drawable.unknown, R.drawable.page_white_compressed, R.drawable.quantum_ic_drive_archive_black_24, R.drawable.od_archive));
			put("gz", new Values("application/x-gzip", R.drawable.unknown, R.drawable.page_white_compressed, R.drawable.quantum_ic_drive_archive_black_24, R.drawable.od_zip));
			put("tar", new Values("application/x-tar", R.drawable.unknown, R.drawable.page_white_compressed, R.drawable.quantum_ic_drive_archive_black_24, R.drawable.od_archive));
			put("tgz", new Values("application/x-gzip", R.drawable.unknown, R.drawable.page_white_compressed, R.drawable.quantum_ic_drive_archive_black_24, R.drawable.od_zip));

			put("zip", new Values("application/zip", R.drawable.unknown, R.drawable.page_white_compressed, R.drawable.quantum_ic_drive_archive_black_24, R.drawable.od_zip));

			put("swf", new Values("application/x-shockwave-flash", R.drawable.unknown, R.drawable.page_white_code, R.drawable.ic_type_file, R.drawable.unknown));

			put("wrl", new Values("model/vrml", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));
			put("vrml", new Values("model/vrml", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));

			put("apk", new Values("application/vnd.android.package-archive", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));
			put("epub", new Values("application/epub+zip", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));
			put("prc", new Values("application/x-pilot-prc", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));
			put("mobi", new Values("application/x-mobipocket-ebook", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));

			put("cbr", new Values("application/x-cbr", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));
			// All five comic archive extensions map to the same MIME type, "application/x-cbr".
			put("cbz", new Values("application/x-cbr", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));
			put("cbt", new Values("application/x-cbr", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));
			put("cba", new Values("application/x-cbr", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));
			put("cb7", new Values("application/x-cbr", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));

			put("psd", new Values("application/photoshop", R.drawable.unknown, R.drawable.page_white_paint, R.drawable.ic_type_file, R.drawable.unknown));
			// Adding a type means adding a put here with a lower-case key and all five values; a
			// key already present is silently replaced.
			put("sketch", new Values("application/sketch", R.drawable.unknown, R.drawable.page_white, R.drawable.ic_type_file, R.drawable.unknown));

		}
	};


	/**
	 * Holds source logos keyed by source, filled only by the static getImageDrawable; a value is
	 * stored only after a positive id was found, so no null is ever put.
	 */
	private static final HashMap<Item.Source, Drawable> drawableForCloud = new HashMap<>();
	/**
	 * Cache for getFileIcon(filename), keyed by lower-case extension. Each source has its own map
	 * because the same extension resolves to different ids per column, and one shared map would
	 * return whichever column was loaded first.
	 */
	private static final HashMap<String, Drawable> drawableForMain = new HashMap<>();
	private static final HashMap<String, Drawable> drawableForDropbox = new HashMap<>();
	private static final HashMap<String, Drawable> drawableForGoogledrive = new HashMap<>();
	/**
	 * Box entries come from resource-name lookups rather than the table, so this map can hold
	 * extensions that the table lacks.
	 */
	private static final HashMap<String, Drawable> drawableForBox = new HashMap<>();
	private static final HashMap<String, Drawable> drawableForOneDrive = new HashMap<>();

	/**
	 * Used for resources and for loading drawables; since the caches are static, a drawable loaded
	 * through one helper's context is later returned to every helper.
	 */
	private final Context context;

	public ImageHelper(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns null for a null filename, for a name with no extension and for an extension not in
	 * the table. Only the last extension counts: "notes.TXT" gives "text/plain", and
	 * "backup.tar.gz" gives "application/x-gzip", not the tar type.
	 */
	static String getTypeMime(final String filename)
	{
		String typeMime = null;

		final String extension = FilenameUtils.getExtension(filename);
		// getExtension returns null only when the filename itself is null.
		if (extension != null)
		{
			final Values values = fileAttributs.get(extension.toLowerCase());
			if (values != null)
			{
				typeMime = values.typeMime;
			}
		}
		return typeMime;
	}

	/**
	 * Passes Intent as the source, which matches none of the named cases in getImageDrawable, so
	 * the first table column is used and results are cached in drawableForMain.
	 */
	public Drawable getFileIcon(final String filename)
	{
		return getImageDrawable (filename, Item.Source.Intent, drawableForMain);
	}

	/**
	 * Handles four sources, each with its own cache; any other source, such as Device or Intent,
	 * falls through the switch and returns null rather than the unknown icon. A null source throws
	 * NullPointerException, as a switch on a null enum does.
	 */
	public Drawable getFileIcon(final String filename, final Item.Source source)
	{
		Drawable drawable = null;

		switch (source)
		{
			case DropBox:
				drawable = getImageDrawable (filename, source, drawableForDropbox);
				break;
			case GoogleDrive:
				drawable = getImageDrawable (filename, source, drawableForGoogledrive);
				break;
			case Box:
				drawable = getImageDrawable (filename, source, drawableForBox);
				break;
			case OneDrive:
				drawable = getImageDrawable (filename, source, drawableForOneDrive);
				break;
		}

		return drawable;
	}

	/**
	 * Uses the pseudo-name "folder.fld" so the extension is "fld": for Dropbox this gives the
	 * folder row's Dropbox id, and for Box it looks for a drawable named "icon_file_fld".
	 */
	public Drawable getFolderIcon(final Item.Source source)
	{
		return getFileIcon ("folder.fld", source);
	}

	/**
	 * Steps run in this order: cache lookup, then id resolution, then load and cache, then the
	 * unknown fallback. The caller must pass the cache that matches the source, or ids from one
	 * column end up cached under another source.
	 */
	private Drawable getImageDrawable (final String filename, final Item.Source source, HashMap<String, Drawable> cache)
	{
		Drawable drawable = null;

		final String extension = FilenameUtils.getExtension(filename);
		if (extension != null)
		{
			// Lower-casing here means "PDF" and "pdf" share one cache entry and one table row.
			final String key = extension.toLowerCase();
			drawable = cache.get(key);

			if (drawable == null)
			{
				int drawableId = 0;
				// Box skips the table and builds a resource name from the extension, so
				// "report.pdf" looks for a drawable named "icon_file_pdf"; getIdentifier returns 0
				// when no such drawable exists.
				if (source == Item.Source.Box)
				{
					drawableId = context.getResources().getIdentifier("icon_file_" + key, "drawable", context.getPackageName());
				}
				else
				{
					final Values values = fileAttributs.get(extension.toLowerCase());
					if (values != null)
					{
						switch (source)
						{
							// Although default is written first, a Java switch matches labels
							// regardless of their order, so DropBox, GoogleDrive and OneDrive
							// still take their own cases; Intent and every other source except Box
							// take this one.
							default:
								drawableId = values.drawableOOReader;
								break;
							case DropBox:
								drawableId = values.drawableDropbox;
								break;
							case GoogleDrive:
								drawableId = values.drawableGoogleDrive;
								break;
							case OneDrive:
								drawableId = values.drawableOneDrive;
								break;
						}
					}
				}

				// Only a positive id is loaded and cached, so a Box name with no matching drawable
				// or an unknown extension is never stored, and every later request for it repeats
				// the lookup.
				if (drawableId > 0)
				{
					drawable = ContextCompat.getDrawable(context, drawableId);
					cache.put(key, drawable);
				}
			}
		}

		// le type inconnu
		if (drawable == null)
		{
			// Reloaded on each call and never cached; this covers a null filename, an extension
			// missing from the table and a Box name with no resource.
			drawable = ContextCompat.getDrawable(context, R.drawable.unknown);
		}

		return drawable;
	}

	/**
	 * Returns a logo for the storage source itself, loaded with the caller's context instead of an
	 * instance. Null comes back for a null source and for any source without a logo, such as
	 * Intent.
	 */
	public static Drawable getImageDrawable(final Item.Source source, final Context context)
	{
		// HashMap accepts a null key on get, so a null source reaches the check below and returns
		// null there rather than failing here.
		Drawable drawable = drawableForCloud.get(source);

		if (drawable == null)
		{
			// The -1 start value stays when the source is null or unlisted; the id > 0 test then
			// skips loading, so the method returns null and caches nothing.
			int id = -1;

			if (source != null)
			{
				switch (source)
				{
					case DropBox:
						id = R.drawable.dropbox;
						break;
					case GoogleDrive:
						id = R.drawable.googledrive;
						break;
					case Box:
						id = R.drawable.box;
						break;
					case OneDrive:
						id = R.drawable.onedrive;
						break;
					case Device:
						id = R.drawable.logo_device;
						break;
				}
			}

			if (id > 0)
			{
				drawable = ContextCompat.getDrawable(context, id);
				// Later calls for this source return the cached drawable, whichever context they
				// pass.
				drawableForCloud.put(source, drawable);
			}
		}

		return drawable;
	}
}
