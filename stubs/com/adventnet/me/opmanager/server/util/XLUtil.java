/* Stand-in for the host's spreadsheet helper: fills sync report sheets, writes the workbook and sends it. */
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLUtil
{
	private static final Logger LOGGER = Logger.getLogger(XLUtil.class.getName());

	/* Row 0 holds the headers; column i lists data.get(i), one entry per row, up to maxRowsCount rows. */
	public void createSyncTroubleshootXLSFile(XSSFWorkbook book, XSSFSheet sheet, String[] headers, Map<Integer, List> data, Map<String, Integer> countMap)
	{
		XSSFRow head = sheet.createRow(0);
		for (int i = 0; i < headers.length; i++)
		{
			head.createCell(i).setCellValue(headers[i] == null ? "" : headers[i]);
		}
		Integer max = countMap.get("maxRowsCount");
		for (int r = 0; max != null && r < max; r++)
		{
			XSSFRow row = sheet.createRow(r + 1);
			for (Map.Entry<Integer, List> e : data.entrySet())
			{
				List list = e.getValue();
				if (list != null && r < list.size())
				{
					row.createCell(e.getKey()).setCellValue(String.valueOf(list.get(r)));
				}
			}
		}
	}

	/* Writes the workbook to the file; the stand-in applies no encryption. */
	public void encryptXLSX(XSSFWorkbook wb, String file, String folder)
	{
		if (file == null)
		{
			return;
		}
		File f = new File(file);
		if (f.getParentFile() != null)
		{
			f.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(f))
		{
			wb.write(out);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Workbook not written: " + file, e);
		}
	}

	public static void saveFile(String file, String fileName, HttpServletResponse response, String contentType, String folder)
	{
		if (file == null || !new File(file).isFile())
		{
			return;
		}
		try
		{
			response.setContentType(contentType);
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			Files.copy(new File(file).toPath(), response.getOutputStream());
			response.getOutputStream().flush();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "File not sent: " + file, e);
		}
	}
}
