/*
 * Lists all Documents and replaces a document's content by id through DocumentsManager under
 * /api/documents. Both endpoints return a ResponseBean with code 200 when they finish normally.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.protal.Documents;
import com.norvalio.main.module.protal.DocumentsManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RequestMapping("/api/documents")
@RestController
public class DocumentsRestApi {

	private Logger logger = LoggerFactory.getLogger(DocumentsRestApi.class);

	/**
	 * The field has the same name as its type, so calls like DocumentsManager.findAll() below
	 * resolve to this injected instance, not to a static call.
	 */
	@Autowired
	private DocumentsManager DocumentsManager;

	@Autowired
	RestTemplate restTemplate;


	@RequestMapping(value = "/getAllDocuments", produces = "application/json", method = RequestMethod.GET)
	public ResponseBean getAllDocuments() {
		List<Documents> result = DocumentsManager.findAll();
		// Returns every stored document in one list, with no paging.
		return new ResponseBean(200, "complete", result);
	}

	@RequestMapping(value = "/save/{id}", produces = "application/json", method = RequestMethod.POST)
	@ResponseBody
	public ResponseBean publish(@PathVariable("id") String id,
								@RequestBody Map<String, String> params
	) throws Exception {
		// Only the content field changes: it is set to the body's "content" entry, which is null
		// when the key is missing. All other fields keep their stored values when saved.
		Documents documents = DocumentsManager.getById(id);
		documents.setContent(params.get("content"));
		DocumentsManager.saveOrUpdate(documents);
		return new ResponseBean(200, "保存成功！", null);
	}


}
