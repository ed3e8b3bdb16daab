<?xml version="1.0" encoding="UTF-8"?>
<!--
  basic-pi.xsl: the default SafeTouch meta-XSL (named by xsl= in safetouch.properties).

  SafeTouchCanonicalizer.buildTLV runs it on the signed document's element when that element has
  document_type="d", and builds the SafeTouch TLV from the root element of the result:

    <infoblock> amount, currency, payee-bic, payee-account, payee-inn, payee-name </infoblock>
    <group> amount, currency, doc-count </group>
    <free> line1, line2, line3, line4, line5 </free>
    <auto/>

  The input document carries the same field names as elements, anywhere inside the signed
  element and in any namespace (matched by local name; the first one in document order counts),
  for example:

    <payment document_type="d">
      <amount>1234.50</amount><currency>RUB</currency>
      <payee-bic>044525225</payee-bic><payee-account>40702810900000000001</payee-account>
      <payee-inn>7700000000</payee-inn><payee-name>Payee Ltd</payee-name>
    </payment>

  The result is chosen by the fields present:
    - any of payee-bic, payee-account, payee-inn, payee-name: infoblock;
    - otherwise doc-count: group;
    - otherwise any of line1 .. line5: free;
    - otherwise: auto (only the digest is shown).
  Each field found is copied with its whitespace normalized; a missing field is left out, and
  buildTLV then leaves its tag out of the TLV. amount is a decimal number of currency units
  ("1234.50"); buildTLV turns it into cents.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" omit-xml-declaration="yes" indent="no" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <!-- The signed document's element; its fields are looked up in it and below it. -->
  <xsl:template match="*">
    <xsl:variable name="all" select="descendant-or-self::*"/>
    <xsl:choose>
      <xsl:when test="$all[local-name() = 'payee-bic' or local-name() = 'payee-account'
                           or local-name() = 'payee-inn' or local-name() = 'payee-name']">
        <infoblock>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'amount'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'currency'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'payee-bic'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'payee-account'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'payee-inn'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'payee-name'"/></xsl:call-template>
        </infoblock>
      </xsl:when>
      <xsl:when test="$all[local-name() = 'doc-count']">
        <group>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'amount'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'currency'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'doc-count'"/></xsl:call-template>
        </group>
      </xsl:when>
      <xsl:when test="$all[local-name() = 'line1' or local-name() = 'line2' or local-name() = 'line3'
                           or local-name() = 'line4' or local-name() = 'line5']">
        <free>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'line1'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'line2'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'line3'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'line4'"/></xsl:call-template>
          <xsl:call-template name="field"><xsl:with-param name="all" select="$all"/><xsl:with-param name="name" select="'line5'"/></xsl:call-template>
        </free>
      </xsl:when>
      <xsl:otherwise>
        <auto/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Copies the first of $all named $name (by local name) as <$name>normalized text</$name>. -->
  <xsl:template name="field">
    <xsl:param name="all"/>
    <xsl:param name="name"/>
    <xsl:variable name="found" select="($all[local-name() = $name])[1]"/>
    <xsl:if test="$found">
      <xsl:element name="{$name}"><xsl:value-of select="normalize-space($found)"/></xsl:element>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
