// Stand-in for the Ayla SDK's AylaEmailTemplate.
package com.garbelia.aylasdk;

public class AylaEmailTemplate {
    private String emailSubject, emailTemplateId, emailBodyHtml;

    public String getEmailSubject() { return emailSubject; }
    public void setEmailSubject(String emailSubject) { this.emailSubject = emailSubject; }
    public String getEmailTemplateId() { return emailTemplateId; }
    public void setEmailTemplateId(String emailTemplateId) { this.emailTemplateId = emailTemplateId; }
    public String getEmailBodyHtml() { return emailBodyHtml; }
    public void setEmailBodyHtml(String emailBodyHtml) { this.emailBodyHtml = emailBodyHtml; }
}
