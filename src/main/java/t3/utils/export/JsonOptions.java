/*
 * Holds two JSON output flags; the inner Exporter writes documents through a caller-supplied
 * Writer, one per line, and flush closes the output.
 */
package t3.utils.export;

import java.io.IOException;

import t3.utils.DBValueSerializer;

public class JsonOptions {
	
	public boolean commaBetweenDocuments;
	public boolean exportAsArray;

	public interface Writer {
		public void write(String str) throws IOException;
		public void newLine() throws IOException;
	}
	
	public class Exporter {
		private final Writer writer;
		
		private boolean isFirst = true;
		
		public Exporter(Writer writer) {
			this.writer = writer;
		}
		
		/**
		 * With exportAsArray and two documents, the output is "[", newline, first, ",", newline,
		 * second, and flush then adds newline, "]", newline; flush writes nothing if no document
		 * was written.
		 */
		public void writeDocument(DBValueSerializer.Result result) throws IOException {
			if (isFirst) {
				isFirst = false;
				if (exportAsArray) {
					writer.write("[");
					writer.newLine();
				}
			}
			else {
				if (commaBetweenDocuments || exportAsArray) {
					writer.write(",");
				}
				writer.newLine();
			}
			writer.write(result.text);
		}
		
		public void flush() throws IOException {
			if (isFirst) {
				return;
			}
			if (exportAsArray) {
				writer.newLine();
				writer.write("]");
			}
			writer.newLine();
		}
	}
	
}
