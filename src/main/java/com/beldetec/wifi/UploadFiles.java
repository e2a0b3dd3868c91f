/*
 * Accepts a multipart/form-data request body, for GET and POST alike, and saves one uploaded file
 * under the web app's upload directory. The whole body is first streamed into a temporary file,
 * then reopened for random access so the file name can be read from the part header and the
 * payload located between that header and the closing boundary. The client receives a URL-encoded
 * status string starting with 1 on success or 0 on failure.
 */
package com.beldetec.wifi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 接收客户端上传过来的文件
 * 此类将继承HttpServlet,然客户端上传的文件处理
 */
public class UploadFiles extends HttpServlet {

	private static final long serialVersionUID = -6107631762502355401L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// Stays at failure for requests that are not multipart, since only the multipart branch
		// sets success.
		String response_mark = "0|上传失败";
		try {
			System.err.println("绝对位置>>>>>>>>>" + request.getServletPath());
			String path = getServletConfig().getServletContext().getRealPath("/");
			String tempPath = "upload";
			String contentType = request.getContentType();
			if (contentType.indexOf("multipart/form-data") >= 0)// 先判断文件类型
			{// 此为文件上传协议
				File savepath = new File(path + File.separator + tempPath);
				if (!savepath.exists()) {
					savepath.mkdirs();
				}
				InputStream stream = request.getInputStream();// 把文件读入
				File tempFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), null, savepath);// 把文件命名为时间戳加随机数，同时上传也不相撞
				OutputStream os = new FileOutputStream(tempFile);// 根据指定的文件名创建输出流
				byte buffer[] = new byte[1024];
				int length = 0;
				while ((length = stream.read(buffer)) != -1) {// 循环读取流
					os.write(buffer, 0, length);// 将流写文件
				}
				os.flush();
				os.close();
				stream.close();

				RandomAccessFile randomAccessFile = new RandomAccessFile(tempFile, "r");
				randomAccessFile.readLine();
				String str = randomAccessFile.readLine();
				// RandomAccessFile.readLine maps each byte to one char, so re-encoding as
				// ISO-8859-1 restores the raw bytes before decoding with the platform charset.
				String strName = new String(str.getBytes("iso-8859-1"));
				// Skips the 9 characters of filename= plus the opening quote, and drops the
				// closing quote.
				strName = strName.substring(strName.indexOf("filename=") + 10, strName.length() - 1);
				// 只保留文件名部分，防止写到上传目录之外
				strName = new File(strName).getName();
				File file = new File(savepath + File.separator + strName);// 建立文件
				RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
				randomFile.setLength(0);// 清空同名旧文件
				randomAccessFile.seek(0);
				// Skips four lines, taken to be the boundary, Content-Disposition, Content-Type
				// and the blank line, so the pointer lands on the first payload byte.
				for (int i = 1; i <= 4; i++) {
					randomAccessFile.readLine();
				}
				long startPosition = randomAccessFile.getFilePointer(), endPosition = 0;
				randomAccessFile.seek(randomAccessFile.length());
				long endSeek = randomAccessFile.getFilePointer();
				int k = 0;
				// Scans back from the end for two newline bytes; the second one found ends the CR
				// LF before the closing boundary.
				while ((endSeek >= 0) && (k < 2)) {
					endSeek -= 1;
					randomAccessFile.seek(endSeek);
					int c = randomAccessFile.readByte();
					if (c == 10) {
						k++;
						endPosition = endSeek - 1;// 获取尾部有效数据结束的位置（结束边界前的回车换行之前）
					}
				}
				// For example, a start of 120 and that newline at 1130 give an endPosition of 1129
				// and a size of 1009 bytes.
				long size = endPosition - startPosition;
				// Copies in 10000-byte blocks, so a size of 25000 gives two full blocks and a
				// remainder of 5000.
				int numIteration = (int) (size / 10000);
				int remainderSize = (int) (size % 10000);
				byte c[] = new byte[10000];
				randomAccessFile.seek(startPosition);
				for (int i = 0; i < numIteration; i++) {
					randomAccessFile.read(c);
					randomFile.write(c);
				}
				randomAccessFile.read(c, 0, remainderSize);
				randomFile.write(c, 0, remainderSize);
				randomAccessFile.close();
				randomFile.close();
				tempFile.delete();// 删除临时文件
				response_mark = "1|上传成功";
			}
		} catch (Exception e) {
			e.printStackTrace();
			response_mark = "0|上传失败";
		}
		response_mark = URLEncoder.encode(response_mark, "utf-8");
		response.getOutputStream().println(response_mark);
	}

}
