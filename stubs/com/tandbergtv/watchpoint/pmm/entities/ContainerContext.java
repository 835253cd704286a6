/*
 * Stand-in for the title module's container context: the jobs that belong to a container.
 */
package com.tandbergtv.watchpoint.pmm.entities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "pmm_context")
public class ContainerContext implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue
    private Long id;

    @OneToMany(mappedBy = "context", cascade = CascadeType.REMOVE, fetch = FetchType.EAGER)
    private Set<Job> jobs = new HashSet<Job>();

    public Long getId() {
        return id;
    }

    public Set<Job> getJobs() {
        return jobs;
    }
}
