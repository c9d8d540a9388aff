/* A policy region found for an administrative division. */
package kd.swc.hsbs.common.vo;

/**
 * 政策区域
 */
public class PolicyRegionVo {

    /** 政策区域id */
    private final Long id;

    public PolicyRegionVo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
