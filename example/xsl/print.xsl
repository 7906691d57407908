<?xml version="1.0" encoding="UTF-8"?>
<!-- Example style: NSML stories (NSMLRoot of nsml elements) to XSL-FO,
     each story's title and its body paragraphs. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:template match="/NSMLRoot">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="2cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body">
					<xsl:apply-templates select="nsml"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
	<xsl:template match="nsml">
		<fo:block font-size="16pt" font-weight="bold" space-before="12pt" space-after="6pt">
			<xsl:value-of select="fields/f[@id='title']"/>
		</fo:block>
		<xsl:for-each select="body/p">
			<fo:block font-size="11pt" space-after="4pt"><xsl:value-of select="."/></fo:block>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
