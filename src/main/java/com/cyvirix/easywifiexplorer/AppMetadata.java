package com.cyvirix.easywifiexplorer;

public class AppMetadata {

    private long installed;
    private String name;
    private String packageName;
    private String source;
    private String type;
    private long updated;
    private String version;
    
    public long getInstalled() {
        return installed;
    }
    
    public String getName() {
        return name;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public String getSource() {
        return source;
    }
    
    public String getType() {
        return type;
    }
    
    public long getUpdated() {
        return updated;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setInstalled(long installed) {
        this.installed = installed;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    public void setSource(String source) {
        this.source = source;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setUpdated(long updated) {
        this.updated = updated;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
}
