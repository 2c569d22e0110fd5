/*
 * Holds one SMS template's id, name and content as plain Strings; the content is stored as given,
 * with no processing.
 */
package app.model;

/**
 * An SMS template (sms_template row).
 */
public class SmsTemplate {
    private String templateId;
    private String templateName;
    private String templateContent;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateContent() {
        return templateContent;
    }

    public void setTemplateContent(String templateContent) {
        this.templateContent = templateContent;
    }
}
