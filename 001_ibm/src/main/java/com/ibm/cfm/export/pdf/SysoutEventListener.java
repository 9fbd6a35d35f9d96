/*
 * Receives FOP processing events and passes only ERROR and FATAL events, formatted by
 * EventFormatter and prefixed with their severity, to the export logger at trace level. INFO and
 * WARN events are dropped.
 */
package com.ibm.cfm.export.pdf;

import com.ibm.cfm.logger.ExportLogger;
import com.ibm.cfm.logger.ISSLogger;

import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;

public class SysoutEventListener implements EventListener {
	private static final ISSLogger logger = ExportLogger.singleton();

    /** {@inheritDoc} */
    public void processEvent(Event event) {
    	String methodName = "processEvent";
        String msg = EventFormatter.format(event);
        EventSeverity severity = event.getSeverity();
        if (severity == EventSeverity.INFO) {
            // informational events are ignored
        } else if (severity == EventSeverity.WARN) {
            // warnings are ignored
        } else if (severity == EventSeverity.ERROR) {
        	if (logger.isTraceEnabled()) {
        		logger.trace(this,methodName,"[ERROR] "  + msg);
        	}
        } else if (severity == EventSeverity.FATAL) {
        	if (logger.isTraceEnabled()) {
        		logger.trace(this,methodName,"[FATAL] "  + msg);
        	}
        } else {
            // Any other severity fails here only when the JVM runs with assertions enabled;
            // otherwise it is ignored.
            assert false;
        }
    }
}
