package com.lorrevex.cloudjdbc.coreutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil
{

  /**
   * 5 * 10 * 1024 * 1024 = 52,428,800 bytes (50 MiB). Every method here that uses it allocates a
   * fresh buffer of this size per call, and since it is public and non-final, changing it affects
   * all of them.
   */
  public static int MAX_ZIP_BUFFER = 5 * 10 * 1024 * 1024;  
  
  /**
   * Create a temp file in the .lorrevex/tmp directory under the user's home
   * 
   * @param prefix
   * @param suffix
   * @return
   */
  public static File createTempFile(String prefix, String suffix)
  {
    String tempDir = (System.getProperty("user.home") + File.separator +".lorrevex" + File.separator + "tmp");
    if(!new File(tempDir).exists())
    {
      new File(tempDir).mkdir();
    }    
    // Only a path is built; no file exists until a caller opens it. The random UUID keeps names
    // from colliding, e.g. error<uuid>.xml.
    return new File(tempDir+File.separator+prefix+UUID.randomUUID()+suffix);
  }

  /**
   * File to bytes
   * 
   * @param file
   *          The file to get bytes from
   * @return The String byte array
   * @throws IOException
   *           if file cannot be read
   */
  public static byte[] fileToBytes(String file) throws IOException
  {
    return fileToBytes(new File(file));
  }
  
  /**
   * 
   * Returns the string contents unless an IOException occurs
   * then the message is returned
   * 
   * @param file
   * @return
   */
  public static String unsafeFileToString(File file)
  {
    try
    {
      return new String(fileToBytes(file));
    }
    catch(IOException e)
    {
      return e.getMessage();
    }
  }

  /**
   * File to bytes
   * 
   * @param file
   *          The file to get bytes from
   * @return The String byte array
   * @throws IOException
   *           if file cannot be read
   */
  public static byte[] fileToBytes(File file) throws IOException
  {
    // Reads one byte per call, so cost grows with file size. An empty file yields an empty array.
    FileInputStream stream = new FileInputStream(file);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int nRead;
    while ((nRead = stream.read()) >= 0)
    {
      buffer.write(nRead);
    }
    stream.close();
    buffer.close();
    String s = "<xl";
    return buffer.toByteArray();
  }
  
  public static byte[] fileToBytesBulk(File file, int bulkSize) throws IOException
  {
    FileInputStream stream = new FileInputStream(file);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int nRead;
    // bulkSize must be positive: with a zero-length buffer, read returns 0 and the loop never
    // reaches -1.
    byte[] bytesBulk = new byte[bulkSize];
    while ((nRead = stream.read(bytesBulk)) >= 0)
    {
      buffer.write(bytesBulk, 0, nRead);
      bytesBulk = new byte[bulkSize];
    }
    stream.close();
    buffer.close();
    return buffer.toByteArray();
    
  }
  
  /**
   * 1024 * 1000 * 4 = 4,096,000 bytes per read.
   */
  private static int chunkSize = 1024 * 1000 * 4;

  /**
   * Copies the whole file into outstream. outstream stays open and belongs to the caller.
   */
  public static void fileToStream(File file, OutputStream outstream) throws IOException
  {
    FileInputStream stream = new FileInputStream(file);
    byte byteArray[] = new byte[chunkSize];
    int nRead;
    while ((nRead = stream.read(byteArray)) >= 0)
    {
      outstream.write(byteArray, 0, nRead);
      byteArray = new byte[chunkSize];
    }
    stream.close();
  }

  public static void mergeFiles(File masterFile, File appendFile) throws IOException
  {
    FileInputStream is = new FileInputStream(appendFile);
    // Opened in append mode, so masterFile keeps its content and gains appendFile's bytes at the
    // end.
    FileOutputStream os = new FileOutputStream(masterFile, true);
    int chunkSize = 200000;
    byte byteArray[] = new byte[chunkSize];
    int nRead;
    while ((nRead = is.read(byteArray)) >= 0)
    {
      os.write(byteArray, 0, nRead);
      byteArray = new byte[chunkSize];
    }
    is.close();
    os.close();
  }

  /**
   * Write a string to a temporary file
   * 
   * @param buffer
   *          The string to write
   * @return The file object that was created
   * @throws IOException
   *           if file cannot be written
   */
  public static File writeStringToFile(String buffer) throws IOException
  {
    // The suffix has no dot, so names end in "...tmp". FileWriter encodes with the platform
    // default charset.
    File file = FileUtil.createTempFile("FileUtil", "tmp");
    FileWriter stream = new FileWriter(file);
    stream.write(buffer);
    stream.close();
    return file;
  }

  /**
   * Write a string to a file
   * 
   * @param path
   *          Location of the file
   * @param buffer
   *          The string to write
   * @return The file object that was created
   * @throws IOException
   *           if file cannot be written
   */
  public static File writeStringToFile(String path, String buffer) throws IOException
  {
    File file = new File(path);
    FileWriter stream = new FileWriter(file);
    stream.write(buffer);
    stream.close();
    return file;

  }

  /**
   * Write a line to a file
   * 
   * @param path
   *          Location of the file
   * @param line
   *          A line of text to write
   * @return The file object that was created
   * @throws IOException
   *           if file cannot be written
   */
  public static File writeLineToFile(String path, String line) throws IOException
  {
    File file = new File(path);
    // Appends without adding a line separator; the caller must include one.
    FileWriter stream = new FileWriter(file, true);
    stream.write(line);
    stream.close();
    return file;
  }
  
  public static File appendBytesToFile(File file, byte[] buffer) throws IOException
  {
    FileOutputStream stream = new FileOutputStream(file, true);
    stream.write(buffer);
    stream.close();
    return file;
  }

  /**
   * Write a byte stream to a temporary file
   * 
   * @param buffer
   *          The byte stream to write
   * @return The file object that was created
   * @throws IOException
   *           if file cannot be written
   */
  public static File writeBytesToFile(byte[] buffer) throws IOException
  {
    File file = FileUtil.createTempFile("FileUtil", "tmp");
    FileOutputStream stream = new FileOutputStream(file);
    stream.write(buffer);
    stream.close();
    return file;
  }

  /**
   * Write a byte stream to a file
   * 
   * @param path
   *          Location of the file
   * @param buffer
   *          The byte stream to write
   * @return The file object that was created
   * @throws IOException
   *           if file cannot be written
   */
  public static File writeBytesToFile(String path, byte[] buffer) throws IOException
  {
    return writeBytesToFile(new File(path), buffer);
  }

  public static File writeBytesToFile(File file, byte[] buffer) throws IOException
  {
    // Truncates any existing content.
    FileOutputStream stream = new FileOutputStream(file);
    stream.write(buffer);
    stream.close();
    return file;
  }

  public static void copyFile(File sourceFile, File destFile) throws IOException
  {
    InputStream is = null;
    OutputStream os = null;
    is = new FileInputStream(sourceFile);
    os = new FileOutputStream(destFile);
    byte[] buffer = new byte[MAX_ZIP_BUFFER];
    int length;
    // Overwrites destFile; copying stops at the first read that returns no bytes.
    while ((length = is.read(buffer)) > 0)
    {
      os.write(buffer, 0, length);
    }
    is.close();
    os.close();
  }

  public static String getTempDirectoryPath() throws IOException
  {
    // Reserves a unique name, clears anything at that path, then turns it into an empty directory.
    File f = createTempFile("wyatt", "dir");
    FileUtil.delete(f);
    f.mkdir();
    return f.getAbsolutePath();
  }

  /**
   * Check a directory exists
   * 
   * @param directoryPath
   * @param create
   * @param name
   * @return
   */
  public static boolean checkDir(String directoryPath, boolean create, String name)
  {
    boolean result = true;
    String message;
    File file = new File(directoryPath);
    // Returns false when the path is missing and create is false, or when it names a regular file.
    if (!file.exists())
    {
      if (create)
      {
        file.mkdir();
        result = true;
        message = "directory {" + directoryPath + "} was created";
      }
      else
      {
        result = false;
        message = "directory {" + directoryPath + "} does not exist";
      }
    }
    else
    // already exists
    {
      if (!file.isDirectory())
      {
        result = false;
        message = "file {" + directoryPath + "} exists but is not a directory";
      }
      else
      // File exists and is a directory so we are okay since we don't create
      // here.
      {
        result = true;
      }
    }
    return result;
  }

  /**
   * Copy input stream to output stream
   * 
   * @param input
   *          Input stream
   * @param output
   *          Output stream
   * @return bytes copied
   * @throws IOException
   */
  public static int copy(InputStream input, OutputStream output) throws IOException
  {
    long count = copyLarge(input, output);
    // The stream is still copied in full; only the count is replaced by -1 when it exceeds
    // Integer.MAX_VALUE.
    if (count > Integer.MAX_VALUE)
    {
      return -1;
    }
    return (int) count;
  }

  /**
   * Copy large file from input stream to output stream
   * 
   * @param input
   *          Input stream
   * @param output
   *          Output stream
   * @return bytes copied
   * @throws IOException
   */
  public static long copyLarge(InputStream input, OutputStream output) throws IOException
  {
    // Neither stream is closed; both stay with the caller.
    byte[] buffer = new byte[MAX_ZIP_BUFFER];
    long count = 0;
    int n = -1;
    while (-1 != (n = input.read(buffer)))
    {
      output.write(buffer, 0, n);
      count += n;
    }
    return count;
  }

  /**
   * Get the number of lines in a text file
   * 
   * @param file
   *          file to
   * @return Number of lines in the file
   * @throws FileNotFoundException
   * @throws IOException
   */
  public static long getLineCount(File file) throws FileNotFoundException, IOException
  {
    LineNumberReader lnr = new LineNumberReader(new FileReader(file));
    long c = 0;
    // A final line without a terminator still counts, and an empty file gives 0.
    while (lnr.readLine() != null)
    {
      c++;
    }
    lnr.close();
    return c;
  }

  public static Object[] fileToLines(File file) throws IOException
  {
    ArrayList<String> lines = new ArrayList<String>();
    // Counts first, then reads exactly that many lines in a second pass over the file.
    long sourceLineCount = FileUtil.getLineCount(file);
    // Retrieve the target file
    LineNumberReader targetLnr = new LineNumberReader(new FileReader(file));
    for (long l = 0; l < sourceLineCount; l++)
    {
      lines.add(targetLnr.readLine());
    }
    targetLnr.close();
    return lines.toArray();
  }

  /**
   * Get the first row if a file
   * 
   * @param f
   *          The file to parse
   * @return The first row of the file
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static String getFirstRow(File f) throws FileNotFoundException, IOException
  {
    LineNumberReader lnr = new LineNumberReader(new FileReader(f));
    String row = lnr.readLine();
    lnr.close();
    return row;
  }

  /**
   * Substring a file
   * 
   * @param file
   * @param lineNumberStart
   * @param indexStart
   * @param lineNumberEnd
   * @param indexEnd
   * @return
   * @throws IOException
   */
  public static File substr(File file, int lineNumberStart, int indexStart, int lineNumberEnd, int indexEnd) throws IOException
  {
    File outputFile = FileUtil.createTempFile("wyatt", "temp");
    FileOutputStream fos = new FileOutputStream(outputFile);
    LineNumberReader lnr = new LineNumberReader(new FileReader(file));
    int counter = 1;
    String lineRead = lnr.readLine();
    while (lineRead != null)
    {
      if (counter == lineNumberStart && counter == lineNumberEnd)
      {
        fos.write(lineRead.substring(indexStart, indexEnd).getBytes());
        break;
      }
      if (counter == lineNumberStart)
      {
        fos.write(lineRead.substring(indexStart).getBytes());
      }
      if (counter == lineNumberEnd)
      {
        fos.write(lineRead.substring(0, indexEnd).getBytes());
        break;
      }
      if (counter > lineNumberStart && counter < lineNumberEnd)
      {
        fos.write(lineRead.getBytes());
      }
      lineRead = lnr.readLine();
      counter++;
    }
    return outputFile;
  }

  /**
   * 
   * Return the content between a beginning and an end marker
   * 
   * @param startMarker
   * @param endMarker
   * @param file
   * @return File object that contains the content
   * @throws IOException
   */
  public static File contentBetween(String startMarker, String endMarker, File file) throws IOException
  {
    // Copies from just after the first startMarker to just before the next endMarker, joining
    // lines without their terminators.
    boolean startTagFound = false;
    File outputFile = FileUtil.createTempFile("wyatt", "temp");
    FileOutputStream fos = new FileOutputStream(outputFile);
    LineNumberReader lnr = new LineNumberReader(new FileReader(file));
    int counter = 1;
    String lineRead = lnr.readLine();
    while (lineRead != null)
    {
      int indexStart = lineRead.indexOf(startMarker);
      int indexEnd = lineRead.indexOf(endMarker);
      // When start and end fall on the same line, only the text between them is written.
      if ((indexStart >= 0) && (!startTagFound) && (indexEnd >= 0))
      {
        fos.write(lineRead.substring(indexStart + startMarker.length(), indexEnd).getBytes());
        break;
      }
      else if ((indexStart >= 0) && (!startTagFound))
      {
        fos.write(lineRead.substring(indexStart + startMarker.length()).getBytes());
        startTagFound = true;
      }
      else if (indexEnd >= 0)
      {
        fos.write(lineRead.substring(0, indexEnd).getBytes());
        break;
      }
      else if (startTagFound)
      {
        fos.write(lineRead.getBytes());
      }
      lineRead = lnr.readLine();
      counter++;
    }
    return outputFile;
  }

  /**
   * Return the last row of a text file
   * 
   * @param f
   *          The file to read
   * @return A string representation of the last row
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static String getLastRow(File f) throws FileNotFoundException, IOException
  {
    long recordCount = FileUtil.getLineCount(f);
    LineNumberReader procedureReader = new LineNumberReader(new FileReader(f));
    // For an empty file the loop is skipped and readLine returns null, so the result is null.
    for (long l = 0; l < recordCount - 1; l++)
    {
      procedureReader.readLine();
    }
    String row = procedureReader.readLine();
    procedureReader.close();
    return row;
  }

  /**
   * Delete a file or a directory with its contents
   * 
   * @param f
   *          the file to delete
   * @return always true
   */
  public static boolean delete(File f)
  {
    // Null or missing paths count as deleted. The result is always true, even when a delete fails.
    if (f == null)
    {
      return true;
    }
    
    if(!f.exists())
    {
      return true;
    }
    
    if (f.isDirectory())
    {
      // Children go first because a non-empty directory cannot be deleted.
      for (File child : f.listFiles())
      {
        delete(child);
      }
      f.delete();
    }
    else
    {
      f.delete();
    }
    return true;
  }
  
  /**
   * Convert the inputstream to a string a return the string
   * 
   * @param inputStream
   * @return The string value of the input stream
   * @throws IOException If the stream cannot be interpreted as a String
   */
  public static String getStringFromInputStream(InputStream inputStream) throws IOException
  {
    String rawData = "";
    try (ByteArrayOutputStream result = new ByteArrayOutputStream())
    {
      byte[] buffer = new byte[MAX_ZIP_BUFFER];
      int length = inputStream.read(buffer);
      while (length != -1)
      {
        // Each chunk is decoded separately with the platform default charset. The stream is not
        // closed here.
        rawData += new String(buffer, 0, length);
        length = inputStream.read(buffer);
      }
    }
    return rawData;
  }

  /**
   * Convert a file to a byte array
   * 
   * @param filePathName The file name to convert
   * @return The byte array
   * @throws IOException If the file cannot be fully read into the byte array
   */
  public static byte[] getFileBytes(String filePathName) throws IOException
  {
    return Files.readAllBytes(Paths.get(filePathName));
  }
  
  /**
   * Convert an inputstream to a byte array
   * 
   * @param inputStream The inputstream to convert
   * @return The byte array
   * @throws IOException If the stream cannot be fully read into the byte array
   */
  public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException
  {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] buffer = new byte[MAX_ZIP_BUFFER];
    int readBytes;
    while ((readBytes = inputStream.read(buffer, 0, buffer.length)) != -1) 
    {
      result.write(buffer, 0, readBytes);
    }
    return result.toByteArray();
  }  
  
  public static File removeNonPrintables(File inFile) throws IOException
  {
    File outFile = createTempFile("clean", "bin");
    OutputStream out = new FileOutputStream(outFile);
    byte[] buffer = new byte[MAX_ZIP_BUFFER];
    FileInputStream fis = new FileInputStream(inFile);
    int bytesRead;
    while ((bytesRead = fis.read(buffer)) > 0)
    {
      // A full buffer is decoded as is. A short final read is first copied to an exact-length
      // array, so bytes left over from the previous chunk are not decoded again.
      if(bytesRead == MAX_ZIP_BUFFER)
      {
        // NUL characters are removed outright; every other \p{C} character (control, format,
        // unassigned, private-use, surrogate) becomes a space.
        out.write((new String(buffer, "UTF-8")).replaceAll("\0", "").replaceAll("[\\p{C}]", " ").getBytes(StandardCharsets.UTF_8));
      }
      else
      {
        byte[] fullBytes = new byte[bytesRead];
        for(int i=0; i<bytesRead; i++)
        {
          fullBytes[i] = buffer[i];
        }
        out.write((new String(fullBytes, "UTF-8")).replaceAll("\0", "").replaceAll("[\\p{C}]", " ").getBytes(StandardCharsets.UTF_8));
      }
    }
    out.close();
    // The cleaned copy overwrites inFile, so the input is changed in place and the same File is
    // returned.
    FileUtil.copyFile(outFile,inFile);
    FileUtil.delete(outFile);
    return inFile;
  }
  
  /**
   * 
   * Compress a directory to a temporary zip file
   * 
   * @param directory The directory holding the files to zip
   * @return A File object referencing the file that was created
   * @throws IOException
   */
  public static File zipDirectory(File directory) throws IOException
  {
    return zipDirectory(directory, createTempFile("util", ".zip").getAbsolutePath());
  }

  /**
   * 
   * Compress a designated directory to a specified zip file
   * 
   * @param inFile The directory holding the files to zip
   * @param outPath The name of the new zip file
   * @return A File object referencing the file that was created
   * @throws IOException
   */
  public static File zipDirectory(File inFile, String outPath) throws IOException
  {
    File outFile = new File(outPath);
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outFile));
    File[] listFile = inFile.listFiles();
    for (File f : listFile)
    {
      // Skips the output archive when it sits in the same directory. Entries are flat, named only
      // by file name, and each file is read fully into memory.
      if (!f.getAbsolutePath().equalsIgnoreCase(outPath))
      {
        zip.putNextEntry(new ZipEntry(f.getName()));
        byte[] inData = FileUtil.fileToBytes(f);
        zip.write(inData, 0, inData.length);
        zip.closeEntry();
      }
    }
    zip.close();
    return outFile;
  }
  
  public static File zipFile(File inFile, String outPath) throws IOException
  {
    File outFile = new File(outPath);
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outFile));
    // Opening outFile has already truncated it, so when inFile is the output path the result is an
    // empty archive.
    if (!inFile.getAbsolutePath().equalsIgnoreCase(outPath))
    {
      zip.putNextEntry(new ZipEntry(inFile.getName()));
      byte[] buffer = new byte[MAX_ZIP_BUFFER];
      FileInputStream fis = new FileInputStream(inFile);
      int bytesRead;
      while ((bytesRead = fis.read(buffer)) > 0)
      {
        zip.write(buffer, 0, bytesRead);
      }
      zip.closeEntry();
    }
    zip.close();
    return outFile;
  }  

  /**
   * 
   * Uncompress a zip file into the directory that contains it
   * 
   * @param zipFile The zip file to extract
   */
  public static ArrayList<File> unZipFile(File zipFile) throws IOException
  {
    // Entries are extracted beside the zip file. The returned list holds only the files written,
    // not directories.
    ArrayList<File> rValue = new ArrayList<File>();
    ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
    ZipEntry entry = zis.getNextEntry();
    byte[] buffer = new byte[MAX_ZIP_BUFFER];
    while (entry != null)
    {
      if (entry.isDirectory())
      {
        File dir = zipEntryFile(zipFile, entry);
        // An existing directory at that path is removed with its contents before being recreated
        // empty.
        FileUtil.delete(dir);
        dir.mkdir();
        entry = zis.getNextEntry();
        continue;
      }
      File entryFile = zipEntryFile(zipFile, entry);
      FileOutputStream fos = new FileOutputStream(entryFile);
      int bytesRead;
      while ((bytesRead = zis.read(buffer)) > 0)
      {
        fos.write(buffer, 0, bytesRead);
      }
      fos.close();
      entry = zis.getNextEntry();
      rValue.add(entryFile);
    }
    zis.closeEntry();
    zis.close();
    return rValue;
  }
  
  
  private static File zipEntryFile(File zipFile, ZipEntry entry) throws IOException
  {
    // Rejects entries such as "../x" whose canonical path leaves the zip's folder.
    File target = new File(zipFile.getParent() + File.separator + entry.getName());
    String base = new File(zipFile.getParent() + File.separator).getCanonicalPath();
    // The trailing separator stops a sibling like "/data2/x" from passing the prefix check for
    // "/data".
    if (!base.endsWith(File.separator))
    {
      base += File.separator;
    }
    if (!target.getCanonicalPath().startsWith(base))
    {
      throw new IOException("Zip entry is outside the target directory: " + entry.getName());
    }
    return target;
  }

  public static void main(String[] argv)
  {
    try
    {
      File thisFile = contentBetween("<ns2:reportBytes>", "</ns2:reportBytes>", new File("/Users/sample/Downloads/RAWFILE2.dat"));
      System.out.println("["+new String(fileToBytes(thisFile))+"]");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
