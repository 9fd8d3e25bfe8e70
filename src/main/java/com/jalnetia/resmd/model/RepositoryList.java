package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The repositories of a server, as XML:
 * &lt;RepositoryList&gt;&lt;Repository enabled="true"&gt;name&lt;/Repository&gt;...&lt;/RepositoryList&gt;
 * (a missing enabled attribute means enabled).
 */
@XStreamAlias("RepositoryList")
public class RepositoryList {

	@XStreamImplicit(itemFieldName = "Repository")
	private List<Repository> repositories;

	public RepositoryList(List<Repository> repositories) {
		this.repositories = repositories;
	}

	/**
	 * Never null.
	 */
	public List<Repository> getRepositories() {
		if (repositories == null) {
			repositories = new ArrayList<Repository>();
		}
		return repositories;
	}

	/**
	 * Combines this list, the user's stored one, with the list the server has just sent: the
	 * result holds the server's repositories in the server's order; one the user already had keeps
	 * the user's enabled flag, a new one keeps its own, and one the server no longer lists is
	 * dropped. Names match exactly. Neither list is changed.
	 */
	public RepositoryList merge(RepositoryList serverList) {
		List<Repository> merged = new ArrayList<Repository>();
		if (serverList != null) {
			for (Repository serverRepository : serverList.getRepositories()) {
				Repository stored = find(serverRepository.getName());
				merged.add((stored != null) ? new Repository(serverRepository.getName(), stored.isEnabled()) : serverRepository);
			}
		}
		return new RepositoryList(merged);
	}

	private Repository find(String name) {
		for (Repository repository : getRepositories()) {
			if (repository.getName() != null && repository.getName().equals(name)) {
				return repository;
			}
		}
		return null;
	}

	public String toXML() {
		return createXStream().toXML(this);
	}

	/**
	 * Reads the XML form; a malformed one throws com.thoughtworks.xstream.XStreamException.
	 */
	public static RepositoryList fromXML(String xml) {
		return (RepositoryList) createXStream().fromXML(xml);
	}

	public static RepositoryList fromXML(InputStream input) {
		return (RepositoryList) createXStream().fromXML(input);
	}

	private static XStream createXStream() {
		XStream xstream = XmlBinding.create(RepositoryList.class, Repository.class);
		xstream.registerConverter(new RepositoryConverter());
		return xstream;
	}
}
