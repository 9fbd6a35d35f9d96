<?xml version="1.0" encoding="UTF-8"?>
<!-- Provider PDF export: the export replaces the placeholder line with a copy of the report's FO document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:param name="report_title"/>
<xsl:param name="font_family"/>
<xsl:template match="/">
REPORT_CONTENT_PLACEHOLDER_STRING
</xsl:template>
</xsl:stylesheet>
