/*
 * Copies the request's BPMMeta value, wrapped in html tags, into a BPMMETA field on every record
 * of the TINSTANCIAFLUJO table and returns the same detail.
 */
package com.torravio.bpm.query;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

public class BPMStatusLov extends QueryCommand {

	private static final long serialVersionUID = 1L;

	public Detail execute(Detail pDetail) throws Exception {
		
		Table tbl = pDetail.findTableByName("TINSTANCIAFLUJO");
		
		String meta = pDetail.findFieldByNameCreate("BPMMeta").getStringValue();
		
		// A missing value becomes an empty string, so records get "<html></html>" rather than
		// "<html>null</html>".
		if(meta == null)
			meta = "";
		
		for(Record rec: tbl.getRecords()){

			rec.findFieldByNameCreate("BPMMETA").setValue("<html>"+meta+"</html>");
		}
			
		return pDetail;
	}

}
