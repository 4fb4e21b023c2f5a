/*
 * Validates its settings when started, keeps a read-only copy of them and hands that copy to a
 * single task of OpcUaKafkaSourceConnectorTask, while config() exposes the definition from
 * OpcUaKafkaSourceConnectorConfigDef.
 */
package com.zentatia.logger.kafka;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;

public class OpcUaKafkaSourceConnector extends SourceConnector {

	private Map<String, String> configProps;

	@Override
	public String version() {
		return "1.0.1";
	}

	@Override
	public void start(Map<String, String> props) {
		OpcUaKafkaSourceConnectorConfig config = new OpcUaKafkaSourceConnectorConfig(props);
		config.validate();
		// The copy is stored only after validate() returns, so later changes to the caller's map
		// do not reach task configs.
		configProps = Collections.unmodifiableMap(new HashMap<>(props));
	}

	@Override
	public Class<? extends Task> taskClass() {
		return OpcUaKafkaSourceConnectorTask.class;
	}

	@Override
	public List<Map<String, String>> taskConfigs(int maxTasks) {
		List<Map<String, String>> taskProps = new ArrayList<>();
		// Exactly one task config is built whatever maxTasks is, so maxTasks 4 still yields one
		// task.
		taskProps.add(new HashMap<>(configProps));
		return taskProps;
	}

	@Override
	public void stop() {
		// Nothing to do
	}

	@Override
	public ConfigDef config() {
		return OpcUaKafkaSourceConnectorConfigDef.configDef();
	}
}
