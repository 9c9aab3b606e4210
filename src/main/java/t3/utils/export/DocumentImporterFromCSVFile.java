package t3.utils.export;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.stream.Collectors;

/** An importer of documents from a CSV file. */
public class DocumentImporterFromCSVFile extends DocumentImporterFromCSVBuffer
{
	private final String fileName;
	
	/** Create an importer from the supplied file */
	public DocumentImporterFromCSVFile(String fileName, CsvOptions csvOptions) throws FileNotFoundException
	{
		// The file is opened twice here: the reader for parsing, and File only to take its length
		// in bytes as targetCount.
		super(new FileReader(fileName), csvOptions);
		File f = new File(fileName);
		this.targetCount = f.length();
		this.fileName = fileName;
	}

	public void reinit(boolean ignoreErrorFlag) throws IOException {
		// With ignoreErrorFlag false and a parse error already recorded, it re-reads the file in
		// line mode instead of trying the CSV parser again.
		if(ignoreErrorFlag == false && isParseError()) {
			reinitWithError();
		}
		else {
			in = new BufferedReader(new FileReader(fileName));
			init();
		}
	}
	
	public void reinit() throws IOException {
		reinit(true);
	}
	
	public void rewind() throws IOException {
		in = new BufferedReader(new FileReader(fileName));
		skipLines(in,csvOptions.skipLines);
		// The stored headers are kept, trimmed and passed to setHeaders, then the untrimmed list
		// is put back into the options so that later rewinds start from the original names.
		ArrayList<String> oldHeaders = csvOptions.csvHeaders;
		if(csvOptions.parseError) {
			initAsLines();
		}
		else {
			initWithCSVParser();
		}
		ArrayList<String> trimmedHeaders = oldHeaders.stream().map(s -> trimField(s)).
				collect(Collectors.toCollection(ArrayList::new));
		setHeaders(trimmedHeaders);
		csvOptions.csvHeaders = oldHeaders;
	}
	
	public void reinitWithError() throws IOException {
		in = new BufferedReader(new FileReader(fileName));
		setParseError(true);
		skipLines(in,csvOptions.skipLines);
		initAsLines();
	}
	
	@Override
	public void init() throws IOException {
		try {
			skipLines(in,csvOptions.skipLines);
			initWithCSVParser();
		}
		catch(Throwable ex) {
			in = new BufferedReader(new FileReader(fileName));
			skipLines(in,csvOptions.skipLines);
			initAsLines();
			errMsg = ex.getMessage();
			assert(isParseError());
		}
	}
	
	public void init(boolean ignoreErrorFlag) throws IOException {
		if(ignoreErrorFlag == false && csvOptions.parseError == true) {
			skipLines(in,csvOptions.skipLines);
			initAsLines();		
		}
		else {
			init();
		}
	}
	
	private static void skipLines(BufferedReader reader, int skipLines) {
		if(skipLines > 0) {
			// Reads and discards up to skipLines lines; a file that is shorter than that just ends
			// up exhausted, with no error.
			reader.lines().limit(skipLines).forEach(line -> {});
		}
	}
	
	private String errMsg;
	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	
	/**
	 * Length of the source file in bytes, taken when the importer is created.
	 */
	protected long targetCount;
}
