<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the connector's QueryResult document (containers of entities and links, each with a key)
  into the analysis platform's item XML: the same containers, one Item per entity or link, its plain
  values as properties, and one Card whose ns1:CardProvenance/OriginId/Key/String holds the key
  unchanged. The connector merges documents by container name and relies on Key/String sitting
  six levels below Item.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:ns1="urn:iap:provenance">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="filename"/>

  <xsl:template match="/">
    <Items>
      <xsl:for-each select="/*/*">
        <xsl:element name="{name()}">
          <xsl:apply-templates select="*"/>
        </xsl:element>
      </xsl:for-each>
    </Items>
  </xsl:template>

  <xsl:template match="*">
    <Item itemType="{name()}">
      <Label>
        <xsl:choose>
          <xsl:when test="legalName"><xsl:value-of select="legalName"/></xsl:when>
          <xsl:when test="Description"><xsl:value-of select="Description"/></xsl:when>
          <xsl:when test="AccountNumber"><xsl:value-of select="AccountNumber"/></xsl:when>
          <xsl:when test="normalize-space(description)"><xsl:value-of select="description"/></xsl:when>
          <xsl:when test="Value"><xsl:value-of select="Value"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="key"/></xsl:otherwise>
        </xsl:choose>
      </Label>
      <xsl:if test="from">
        <From><xsl:value-of select="from"/></From>
        <To><xsl:value-of select="to"/></To>
        <Direction><xsl:value-of select="direction"/></Direction>
      </xsl:if>
      <Properties>
        <xsl:for-each select="*[not(*) and normalize-space() and not(self::key or self::from or self::to
            or self::direction or self::strength or self::version or self::type or self::securityTag)]">
          <Property name="{name()}"><xsl:value-of select="."/></Property>
        </xsl:for-each>
      </Properties>
      <Cards>
        <Card>
          <Strength><xsl:value-of select="strength"/></Strength>
          <Source><xsl:value-of select="type"/></Source>
          <SecurityTag><xsl:value-of select="securityTag"/></SecurityTag>
          <ns1:CardProvenance>
            <OriginId><Key><String><xsl:value-of select="key"/></String></Key></OriginId>
          </ns1:CardProvenance>
        </Card>
      </Cards>
    </Item>
  </xsl:template>
</xsl:stylesheet>
