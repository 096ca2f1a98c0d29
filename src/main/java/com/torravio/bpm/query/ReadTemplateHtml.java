/*
 * Replaces the DETALLE text of the first TAUTORIZACIONFLUJO record with the HTML template carried
 * inside it. DETALLE is parsed as an XML Detail, and its __TEMPLATE__HTML_BPM field becomes the
 * new value. Without the table or that record, the detail passes through untouched.
 */
package com.torravio.bpm.query;

import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadTemplateHtml extends QueryCommand {
	
	private static final Logger log = LoggerFactory.getLogger(ReadTemplateHtml.class);
	
	@Override
	public Detail execute(Detail detail) throws Exception {
		
		Table tautorizacionflujo = detail.findTableByName("TAUTORIZACIONFLUJO");
		if (tautorizacionflujo!=null) {
			String envelope = "";
			Record rdetalle = tautorizacionflujo.findRecordByNumber(0);
			if (rdetalle!=null) {
				envelope = rdetalle.findFieldByNameCreate("DETALLE").getStringValue();
				//leer la plantilla
				try {
					Detail detenv = new Detail(new XMLParser(envelope));
					envelope = detenv.findFieldByNameCreate("__TEMPLATE__HTML_BPM").getStringValue();
				} catch (Exception e) {
					log.error("Error desconocido al lee el template", e);
				}
				//y actualizar el mensaje.
				rdetalle.findFieldByNameCreate("DETALLE").setValue(envelope);
			}
		}
		return detail;
	}

}
